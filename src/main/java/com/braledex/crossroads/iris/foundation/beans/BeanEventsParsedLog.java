/*
 * Holds the values parsed from one bean event log entry: a service name, host routing and status
 * fields, an application reference, transaction details with three numbered amount, currency and
 * reference slots, the matching source-side slots, and an instance name. Setters fill the fields,
 * and getters read them back, turning a null field into an empty string so readers can concatenate
 * or compare without null checks. The instance name is the exception: it starts null and its
 * getter returns it as is.
 */
package com.braledex.crossroads.iris.foundation.beans;

public final class BeanEventsParsedLog {
    /**
     * Every string field except instance_name starts as an empty string, so a field that was never
     * set reads back as empty rather than null.
     */
    private String ws_name = "";
    private String host_sid = "";
    private String host_did = "";
    /**
     * host_txcd holds the code passed to setHostTransactionCode, and host_txcda holds the one
     * passed to setParsedHostTransactionCode. Nothing here derives one from the other.
     */
    private String host_txcd = "";
    private String host_txcda = "";
    private String hostref = "";
    private String hoststs = "";

    /**
     * Stored next to the host fields; like them, it reads back as empty when unset.
     */
    private String applref = "";

    private String trx_tlr = "";
    private String trx_cif = "";
    private String trx_act = "";
    /**
     * Amounts, currencies and references are kept as plain strings with no parsing or validation,
     * so their format is whatever the caller passes in.
     */
    private String trx_amt1 = "";
    private String trx_amt2 = "";
    private String trx_amt3 = "";
    private String trx_cur1 = "";
    private String trx_cur2 = "";
    private String trx_cur3 = "";
    private String trx_ref1 = "";
    private String trx_ref2 = "";
    private String trx_ref3 = "";

    /**
     * Source-side counterparts of the three transaction slots, held in separate fields and read
     * through their own getters.
     */
    private String src_amt1 = "";
    private String src_amt2 = "";
    private String src_amt3 = "";
    private String src_cur1 = "";
    private String src_cur2 = "";
    private String src_cur3 = "";
    private String src_ref1 = "";
    private String src_ref2 = "";
    private String src_ref3 = "";

    /**
     * Has no initial value, unlike the other fields, so it stays null until setInstanceName is
     * called.
     */
    private String instance_name;

    /**
     * Setters store the value as given, including null; only the matching getter masks a null on
     * read.
     */
    public final void setServiceName(String ws_name) {
        this.ws_name = ws_name;
    }

    public final void setHostSourceID(String host_sid) {
        this.host_sid = host_sid;
    }

    public final void setHostDestinationID(String host_did) {
        this.host_did = host_did;
    }

    public final void setHostTransactionCode(String host_txcd) {
        this.host_txcd = host_txcd;
    }

    public final void setParsedHostTransactionCode(String host_txcda) {
        this.host_txcda = host_txcda;
    }

    public final void setHostReference(String hostref) {
        this.hostref = hostref;
    }

    public final void setHostStatus(String hoststs) {
        this.hoststs = hoststs;
    }

    public final void setApplicationReference(String applref) {
        this.applref = applref;
    }

    public final void setTellerID(String trx_tlr) {
        this.trx_tlr = trx_tlr;
    }

    public final void setCIF(String trx_cif) {
        this.trx_cif = trx_cif;
    }

    public final void setAccount(String trx_act) {
        this.trx_act = trx_act;
    }

    public final void setAmount1(String trx_amt1) {
        this.trx_amt1 = trx_amt1;
    }

    public final void setAmount2(String trx_amt2) {
        this.trx_amt2 = trx_amt2;
    }

    public final void setAmount3(String trx_amt3) {
        this.trx_amt3 = trx_amt3;
    }

    public final void setCurrency1(String trx_cur1) {
        this.trx_cur1 = trx_cur1;
    }

    public final void setCurrency2(String trx_cur2) {
        this.trx_cur2 = trx_cur2;
    }

    public final void setCurrency3(String trx_cur3) {
        this.trx_cur3 = trx_cur3;
    }

    public final void setReference1(String trx_ref1) {
        this.trx_ref1 = trx_ref1;
    }

    public final void setReference2(String trx_ref2) {
        this.trx_ref2 = trx_ref2;
    }

    public final void setReference3(String trx_ref3) {
        this.trx_ref3 = trx_ref3;
    }

    public final void setSourceAmount1(String src_amt1) {
        this.src_amt1 = src_amt1;
    }

    public final void setSourceAmount2(String src_amt2) {
        this.src_amt2 = src_amt2;
    }

    public final void setSourceAmount3(String src_amt3) {
        this.src_amt3 = src_amt3;
    }

    public final void setSourceCurrency1(String src_cur1) {
        this.src_cur1 = src_cur1;
    }

    public final void setSourceCurrency2(String src_cur2) {
        this.src_cur2 = src_cur2;
    }

    public final void setSourceCurrency3(String src_cur3) {
        this.src_cur3 = src_cur3;
    }

    public final void setSourceReference1(String src_ref1) {
        this.src_ref1 = src_ref1;
    }

    public final void setSourceReference2(String src_ref2) {
        this.src_ref2 = src_ref2;
    }

    public final void setSourceReference3(String src_ref3) {
        this.src_ref3 = src_ref3;
    }

    /**
     * Stores the name as given. getInstanceName returns it unchanged, so a null passed here comes
     * back as null.
     */
    public final void setInstanceName(String instance_name) { this.instance_name = instance_name; }

    /**
     * Each getter of this form returns the field, or an empty string if it is null. For example,
     * after setServiceName(null) this returns an empty string. Because the fields start empty,
     * this branch is reached only when a setter was given null.
     */
    public String getServiceName() {
        if (ws_name != null) {
            return this.ws_name;
        } else {
            return "";
        }
    }

    public String getHostSourceID() {
        if (host_sid != null) {
            return this.host_sid;
        } else {
            return "";
        }
    }

    public String getHostDestinationID() {
        if (host_did != null) {
            return this.host_did;
        } else {
            return "";
        }
    }

    /**
     * Returns the code as given to setHostTransactionCode, not the parsed variant returned by
     * getParsedHostTransactionCode.
     */
    public String getHostTransactionCode() {
        if (host_txcd != null) {
            return this.host_txcd;
        } else {
            return "";
        }
    }

    public String getParsedHostTransactionCode() {
        if (host_txcda != null) {
            return this.host_txcda;
        } else {
            return "";
        }
    }

    public String getHostReference() {
        if (hostref != null) {
            return this.hostref;
        } else {
            return "";
        }
    }

    public String getHostStatus() {
        if (hoststs != null) {
            return this.hoststs;
        } else {
            return "";
        }
    }

    public String getApplicationReference() {
        if (applref != null) {
            return this.applref;
        } else {
            return "";
        }
    }

    public String getTellerID() {
        if (trx_tlr != null) {
            return this.trx_tlr;
        } else {
            return "";
        }
    }

    public String getCIF() {
        if (trx_cif != null) {
            return this.trx_cif;
        } else {
            return "";
        }
    }

    public String getAccount() {
        if (trx_act != null) {
            return this.trx_act;
        } else {
            return "";
        }
    }

    /**
     * Returns the raw string that was set. A caller that needs a number must parse it, and must
     * also handle the empty string returned for an unset slot.
     */
    public String getAmount1() {
        if (trx_amt1 != null) {
            return this.trx_amt1;
        } else {
            return "";
        }
    }

    public String getAmount2() {
        if (trx_amt2 != null) {
            return this.trx_amt2;
        } else {
            return "";
        }
    }

    public String getAmount3() {
        if (trx_amt3 != null) {
            return this.trx_amt3;
        } else {
            return "";
        }
    }

    public String getCurrency1() {
        if (trx_cur1 != null) {
            return this.trx_cur1;
        } else {
            return "";
        }
    }

    public String getCurrency2() {
        if (trx_cur2 != null) {
            return this.trx_cur2;
        } else {
            return "";
        }
    }

    public String getCurrency3() {
        if (trx_cur3 != null) {
            return this.trx_cur3;
        } else {
            return "";
        }
    }

    public String getReference1() {
        if (trx_ref1 != null) {
            return this.trx_ref1;
        } else {
            return "";
        }
    }

    public String getReference2() {
        if (trx_ref2 != null) {
            return this.trx_ref2;
        } else {
            return "";
        }
    }

    public String getReference3() {
        if (trx_ref3 != null) {
            return this.trx_ref3;
        } else {
            return "";
        }
    }

    /**
     * Reads source slot 1, which is independent of getAmount1, so the two values can differ.
     */
    public String getSourceAmount1() {
        if (src_amt1 != null) {
            return this.src_amt1;
        } else {
            return "";
        }
    }

    public String getSourceAmount2() {
        if (src_amt2 != null) {
            return this.src_amt2;
        } else {
            return "";
        }
    }

    public String getSourceAmount3() {
        if (src_amt3 != null) {
            return this.src_amt3;
        } else {
            return "";
        }
    }

    public String getSourceCurrency1() {
        if (src_cur1 != null) {
            return this.src_cur1;
        } else {
            return "";
        }
    }

    public String getSourceCurrency2() {
        if (src_cur2 != null) {
            return this.src_cur2;
        } else {
            return "";
        }
    }

    public String getSourceCurrency3() {
        if (src_cur3 != null) {
            return this.src_cur3;
        } else {
            return "";
        }
    }

    public String getSourceReference1() {
        if (src_ref1 != null) {
            return this.src_ref1;
        } else {
            return "";
        }
    }

    public String getSourceReference2() {
        if (src_ref2 != null) {
            return this.src_ref2;
        } else {
            return "";
        }
    }

    public String getSourceReference3() {
        if (src_ref3 != null) {
            return this.src_ref3;
        } else {
            return "";
        }
    }

    /**
     * The only getter without the null-to-empty mapping. It returns null when setInstanceName was
     * never called or was called with null.
     */
    public String getInstanceName() {
        return this.instance_name;
    }
}
