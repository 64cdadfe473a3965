/*
 * Resolves which message ident tree applies to a raw message by wrapping its bytes in a CommData
 * and testing it against the nodes of each candidate tree in turn.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.ident.MessageIdentNode;

import java.util.ArrayList;

/**
 * <p>Handles helper methods specific to CommData.</p>
 */
public class CommDataHelper {

    /**
     * <p>Gets the message ident string that will be used for a message map for the current environment.</p>
     */
    public static final String getMessageIdent(MessageIdentTableImpl mid,
            String channelIdentTree, String channelMessageType, String channelCcsid,
            byte[] data) throws Exception {

        // Any channel message type other than MBASE, compared ignoring case, leaves the type code
        // at 0.
        int msgtype = 0;
        if (channelMessageType.equalsIgnoreCase("MBASE")) {
            // message type code for MBASE
            msgtype = 8;
        }
        CommData cd = new CommData(msgtype, null, null, channelCcsid, data);

        String identIdTree = null;
        // Trees are tried in the comma-separated order given: for "A,B", B is consulted only if no
        // node of A returns a non-empty result.
        String[] idtrees = StringTools.tokenize(channelIdentTree, ",");
        for (String idtree : idtrees) {
            ArrayList<MessageIdentNode> anodes = mid.getMessageIdent(idtree).getNodes();
            for (MessageIdentNode node : anodes) {
                // Each call overwrites identIdTree, and only a non-empty result stops the search.
                identIdTree = node.isMatch(cd);
                if (identIdTree != null && identIdTree.length() > 0) {
                    break;
                }
            }
            if (identIdTree != null && identIdTree.length() > 0) {
                break;
            }
        }

        // Without a match, this is null or whatever the last checked node returned, which may be
        // empty.
        return identIdTree;
    }

}
