package com.solrarel.DeadAheadTactics.billing;

public final class R {

}
