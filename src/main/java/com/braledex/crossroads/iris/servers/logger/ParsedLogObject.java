/*
 * Mutable holder of parsed log values; every field is a public String that starts empty rather
 * than null, so a reader can use a field that was never set without a null check.
 */
package com.braledex.crossroads.iris.servers.logger;

public final class ParsedLogObject {

    /**
     * The fields fall into host identifiers and references, then three amount, currency and
     * reference triples for the transaction, then three matching source triples.
     */
    public String 	ws_name			= "";
    public String 	host_sid		= "";
    public String 	host_did		= "";
    public String 	host_txcd		= "";	
    public	String 	host_txcda		= "";
    public String 	hostref		= "";
    public String 	hoststs		= "";
    public String 	applref		= "";
    public String 	trx_tlr		= "";
    public String 	trx_cif		= "";

    public	String 	trx_act		= "";
    public	String 	trx_amt1		= "";
    public	String 	trx_amt2		= "";
    public	String 	trx_amt3		= "";
    public	String 	trx_cur1		= "";
    public	String 	trx_cur2		= "";
    public	String 	trx_cur3		= "";
    public	String 	trx_ref1		= "";
    public	String 	trx_ref2		= "";
    public	String 	trx_ref3		= "";

    public	String 	src_amt1		= "";

    public	String 	src_amt2		= "";
    public	String 	src_amt3		= "";
    public	String 	src_cur1		= "";

    public	String 	src_cur2		= "";
    public	String 	src_cur3		= "";
    public	String 	src_ref1		= "";
    public	String 	src_ref2		= "";
    public	String 	src_ref3		= "";

    public ParsedLogObject() {
    }
}
