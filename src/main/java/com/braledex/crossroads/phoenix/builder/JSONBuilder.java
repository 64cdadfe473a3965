/*
 * Renders a format definition as a JSON document and stores it as this builder's bytes. Message
 * IDs are slash-separated paths. A first pass counts how many message IDs share each path prefix,
 * and any prefix counted more than once is opened as a data group that holds groups without names,
 * not as a named group. A second pass walks the messages in order and closes and opens JSONTools
 * groups so the open nesting follows the difference between the previous and the current path,
 * then appends each field's formatted value as a pair. Groups still open are then closed, and the
 * text is encoded with the definition's encoding.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builder to compile JSON documents for Phoenix.
 */
public class JSONBuilder extends BuilderAbstract {

	/**
	 * Create instance of this object.
	 * 
	 * @param fmtdef
	 *            Format definition we wish to render.
	 * @param hmapped
	 *            Map of the field definitions to the mapped definition, which
	 *            contains value.
	 * @param empty
	 *            True to output fields without a mapped value.
	 * @param alias
	 *            True to use field aliases if they exist.
	 * 
	 * @throws Exception
	 *             Implementing method throws when it needs to.
	 */
	public JSONBuilder(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped, boolean empty,
			boolean alias) throws Exception {

		super("JSON");

		// All rendering happens during construction, so a finished instance already holds its
		// bytes.
		this.initialize(fmtdef, hmapped, empty, alias);

	}

	// Perform our initialization routine...
	private final void initialize(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped, boolean empty,
			boolean alias) throws Exception {

		// The root group opened here is closed only after the last message path has been unwound
		// at the end of this method.
		JSONTools json = new JSONTools();

		json.openGroup();

		// Without an encoding in the definition, the document is written as UTF-8.
		String global_cp = fmtdef.getEncoding();

		if (global_cp == null) {
			global_cp = "UTF-8";
		}

		// Path of the previous message, compared with each new message ID to decide which groups
		// to close and which to open.
		String last_address = "";

		// Set whenever a repeated prefix opens a data group and never cleared in this method; when
		// a message ID repeats, it decides whether the reopened group gets a name.
		boolean group = false;

		ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();

		// Count per path prefix: IDs a/b and a/c give a=2, a/b=1 and a/c=1, so a is opened as a
		// data group. Keys are case-sensitive, although paths are compared ignoring case below.
		HashMap<String, Integer> hrepeats = new HashMap<String, Integer>();

		// First build a table with repeated groups...

		for (MessageDefinition md : mds) {

			String[] combos = combinations(md.getId());

			for (String combo : combos) {

				Integer count = hrepeats.get(combo);

				if (count == null) {

					count = new Integer(1);

				} else {

					count = new Integer(count.intValue() + 1);

				}

				hrepeats.put(combo, count);

			}

		}

		// Convert the format definition to JSON...

		for (int idx = 0; idx < mds.size(); idx++) {

			MessageDefinition md = mds.get(idx);

			ArrayList<FieldDefinition> fds = md.getFields();

			// Adjust the JSON tree based on the message ID and last message ID.

			if (!md.getId().equalsIgnoreCase(last_address)) {

				// Tokens of both paths are compared position by position, ignoring case.
				String[] current_address = StringTools.tokenize(md.getId(), "/");
				String[] previous_address = StringTools.tokenize(last_address,
						"/");

				// Deeper path: find where it leaves the previous one, close from there, then open
				// the rest. For previous a/b and current a/c/d, position 0 matches and position 1
				// diverges, so b is closed and c opened here, and the next loop opens d.
				if (current_address.length > previous_address.length) {

					boolean diverged = false;

					for (int i = 0; i < previous_address.length; i++) {

						// Once the paths have diverged, each later position of the current path
						// within the previous length is opened as well.
						if (diverged || !current_address[i]
								.equalsIgnoreCase(previous_address[i])) {

							if (!diverged) {

								// Closes from the deepest previous node back to the point of
								// divergence, and also closes the enclosing data group when that
								// prefix repeats, because such a prefix was opened as a data group
								// plus an inner group.
								for (int j = (previous_address.length - 1); j >= i; j--) {

									json.closeGroup(false);

									Integer prev_repeat = hrepeats.get(merge(
											previous_address, j));

									if ((prev_repeat != null)
											&& (prev_repeat.intValue() > 1)) {
										json.closeDataGroup(false);
									}

								}

								diverged = true;

							}

							// A prefix missing from the table counts as zero, which opens a plain
							// named group.
							Integer repeat = hrepeats.get(merge(
									current_address, i));

							if (repeat == null) {

								repeat = new Integer(0);

							}

							if (repeat.intValue() > 1) {

								json.openDataGroup(Sanitizer
										.sanitizeNode(current_address[i]));

								json.openGroup();

								group = true;

							} else {

								json.openGroup(Sanitizer
										.sanitizeNode(current_address[i]));

							}

						}

					}

					// Opens the nodes deeper than the previous path; when the current path only
					// extends the previous one, as a to a/b, only b is opened and a stays open.
					for (int i = previous_address.length; i < current_address.length; i++) {

						Integer repeat = hrepeats.get(merge(current_address, i));

						if (repeat == null) {

							repeat = new Integer(0);

						}

						if (repeat.intValue() > 1) {

							json.openDataGroup(Sanitizer
									.sanitizeNode(current_address[i]));

							json.openGroup();

							group = true;

						} else {

							json.openGroup(Sanitizer
									.sanitizeNode(current_address[i]));

						}

					}

				} else if (current_address.length <= previous_address.length) {

					// Same or shorter path: find the longest common prefix, close everything past
					// it and open the rest of the current path. Previous a/b/c and current a/d
					// give last_matched 0, close c and b, and open d; -1 means no token matched,
					// so the whole previous path is closed.
					int last_matched = -1;

					int max = (current_address.length > previous_address.length) ? previous_address.length
							: current_address.length;

					for (int i = 0; i < max
							&& current_address[i]
									.equalsIgnoreCase(previous_address[i]); i++) {
						last_matched = i;
					}

					for (int i = (previous_address.length - 1); i > last_matched; i--) {
						json.closeGroup(false);

						Integer prev_repeat = hrepeats.get(merge(previous_address, i));

						if ((prev_repeat != null) && (prev_repeat.intValue() > 1)) {
							json.closeDataGroup(false);
						}
					}

					for (int i = (last_matched + 1); i < current_address.length; i++) {

						Integer repeat = hrepeats.get(merge(current_address, i));

						if (repeat == null) {

							repeat = new Integer(0);

						}

						if (repeat.intValue() > 1) {

							json.openDataGroup(Sanitizer
									.sanitizeNode(current_address[i]));

							json.openGroup();

							group = true;

						} else {

							json.openGroup(Sanitizer
									.sanitizeNode(current_address[i]));

						}

					}

				} else {

					for (int i = 0; i < current_address.length; i++) {

						Integer repeat = hrepeats.get(merge(current_address, i));

						if (repeat == null) {

							repeat = new Integer(0);

						}

						if (repeat.intValue() > 1) {

							json.openDataGroup(Sanitizer
									.sanitizeNode(current_address[i]));

							json.openGroup();

							group = true;

						} else {

							json.openGroup(Sanitizer
									.sanitizeNode(current_address[i]));

						}

					}

				}

				// The ID is stored as given, so a later ID that differs only in case counts as the
				// same message.
				last_address = md.getId();

			} else {

				// Same ID as the previous message means a new occurrence: its innermost group is
				// closed and reopened, without a name once a data group has been opened, otherwise
				// named again with the last path node.
				int slash = last_address.lastIndexOf("/");

				String node = last_address.substring(slash + 1,
						last_address.length());

				json.closeGroup(false);

				if (group == true) {

					json.openGroup();

				} else {

					json.openGroup(Sanitizer.sanitizeNode(node));

				}

			}

			for (int f = 0; f < fds.size(); f++) {

				FieldDefinition fd = fds.get(f);

				// Key into the mapped values; message a/b and field x give a/b/x.
				String key = md.getId() + "/" + fd.getId();

				MappedDefinition mapped = hmapped.get(key);

				String val = null;

				String fd_format = fd.getFormat();

				String mask = null;

				if ((fd_format != null) && (fd_format.startsWith("mask://"))) {

					mask = fd_format.substring(7);

				}

				if (mapped != null) {

					TargetDefinition td = mapped.getTargetDefinition();

					String fd_format_ = td.getFormat();

					if ((fd_format_ != null) && (fd_format_.startsWith("mask://"))) {

						mask = fd_format_.substring(7);

					}

					// A mapped value of null is written as an empty string.
					val = mapped.getValue();

					if (val == null) {
						val = "";
					}

				} else if (empty) {

					val = "";

				} else {

					// Unmapped fields are dropped unless empty output was requested.
					continue;

				}

				// Type 0 keeps the value as it is; 1, 2 and 21 are text; 11 to 14 and any other
				// type go through Masking.mask with a numeric mask; 23 becomes a JSON boolean.
				switch (fd.getType()) {

				case 0:

					break;
				case 1:
				case 2:
				case 21:

					val = Sanitizer.sanitizeJSONValue(val);

					if (mask != null) {

						// Text is masked with the first argument true and zero decimals; without a
						// mask the value only passes through trimTrailing.
						val = Masking
								.mask(true, fd.getLength(), 0, mask, val);

					} else {

						val = StringTools.trimTrailing(val);

					}

					break;
				case 11:
				case 12:
				case 13:

					val = Sanitizer.sanitizeNumericValue(val, fd.getLength(),
							fd.getDecimal());

					if (mask == null) {

						int dec = fd.getDecimal();

						if (dec > 0) {
							// Default mask: length-1 '#', then '0', plus '.' and one '0' per
							// decimal, so length 5 with 2 decimals gives ####0.00. A length of 0,
							// or a length or decimal count beyond the literals, makes substring
							// throw StringIndexOutOfBoundsException.
							mask = "################################################################################################################################"
									.substring(0, (fd.getLength() - 1))
									+ "0."
									+ "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
											.substring(0, fd.getDecimal());
						} else {
							mask = "################################################################################################################################"
									.substring(0, (fd.getLength() - 1))
									+ "0";
						}

					}

					val = Masking.mask(false, fd.getLength(), fd.getDecimal(),
							mask, val);

					break;
				case 14:

					if (mask == null) {

						int dec = fd.getDecimal();

						if (dec > 0) {
							// Type 14 uses twice the length for its digits: length 3 with 2
							// decimals gives #####0.00.
							mask = "################################################################################################################################"
									.substring(0,
											((fd.getLength() * 2) - 1))
									+ "0."
									+ "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
											.substring(0, fd.getDecimal());
						} else {
							mask = "################################################################################################################################"
									.substring(0,
											((fd.getLength() * 2) - 1))
									+ "0";
						}

					}

					val = Masking.mask(false, fd.getLength(), fd.getDecimal(),
							mask, val);

					break;
				case 23:

					// Y, 1 or true in any case become true; anything else, including an empty
					// value, becomes false.
					if ((val.equalsIgnoreCase("Y"))
							|| (val.equalsIgnoreCase("1"))
							|| val.equalsIgnoreCase("true")) {
						val = "true";
					} else {
						val = "false";
					}

					break;
				default:

					// Other types take the same default mask as 11 to 13 but skip
					// sanitizeNumericValue.
					if (mask == null) {

						int dec = fd.getDecimal();

						if (dec > 0) {
							mask = "################################################################################################################################"
									.substring(0, (fd.getLength() - 1))
									+ "0."
									+ "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
											.substring(0, fd.getDecimal());
						} else {
							mask = "################################################################################################################################"
									.substring(0, (fd.getLength() - 1))
									+ "0";
						}

					}

					val = Masking.mask(false, fd.getLength(), fd.getDecimal(),
							mask, val);

				}

				String fld_node = null;

				ArrayList<String> aliases = fd.getAlias();

				// With aliases enabled, the first alias names the pair; a null or empty first
				// alias falls back to the key.
				if (alias && (aliases != null) && (aliases.size() > 0)) {

					fld_node = aliases.get(0);

					if ((fld_node == null) || (fld_node.length() == 0)) {

						fld_node = key;

					}

				} else {

					fld_node = key;

				}

				// Only the text after the last slash is kept, so a/b/x becomes x; a name whose
				// only slash is at index 0, as when the message ID is empty, keeps it and gives
				// /x.
				if (fld_node.indexOf("/") > 0) {

					fld_node = fld_node.substring(fld_node.lastIndexOf("/") + 1);

				}

				// Check if this field definition is the last within its group.

				boolean isLast = true;

				// The pair is not last if a later field of this message will also be written: with
				// empty set, every later field counts, otherwise only later mapped ones.
				for (int n = f + 1; n < fds.size(); n++) {
					if (empty
							|| (hmapped.get(md.getId() + "/" + fds.get(n).getId()) != null)) {
						isLast = false;
						break;
					}
				}

				// If isLast is true at the end of a list and the message
				// pointer is not at the end of the list, check if the next
				// message id is related to the group. If it is, set isLast to
				// false.

				if (isLast && (idx < (mds.size() - 1))) {

					// A following message whose parent path equals this ID, ignoring case (such as
					// a/b after a), nests a group inside this one, so this pair is not last
					// either.
					String nxtId = mds.get(idx + 1).getId();

					int nxtSlash = nxtId.lastIndexOf("/");

					if ((nxtSlash >= 0) && nxtId.substring(0, nxtSlash)
							.equalsIgnoreCase(md.getId())) {
						isLast = false;
					}

				}

				// The final flag is true for types 11 to 19, which covers the numeric types 11 to
				// 14 handled above.
				json.appendPair(Sanitizer.sanitizeNode(fld_node), val, isLast,
						((fd.getType() > 10) && (fd.getType() < 20)));

			}

		}

		// After the last message, its whole path is unwound from the deepest node, closing the
		// data group around each repeated prefix, and then the root group is closed.
		String[] previous_address = StringTools.tokenize(last_address, "/");

		for (int i = (previous_address.length - 1); i >= 0; i--) {

			Integer repeat = hrepeats.get(merge(previous_address, i));

			if (repeat == null) {

				repeat = new Integer(0);

			}

			if (repeat.intValue() > 1) {

				json.closeGroup(true);
				json.closeDataGroup(true);

			} else {

				json.closeGroup(true);

			}

		}

		json.closeGroup(true);

		String jsondoc = json.getString();

		// UTF-8 and Cp037 go through StringTools helpers; any other name goes to String.getBytes,
		// which throws UnsupportedEncodingException for a charset the JVM does not know.
		if (global_cp.equalsIgnoreCase("UTF-8")) {

			this.setBytes(StringTools.toByteArray(jsondoc));

		} else if (global_cp.equalsIgnoreCase("Cp037")) {

			this.setBytes(StringTools.toCp037ByteArray(jsondoc));

		} else {

			this.setBytes(jsondoc.getBytes(global_cp));

		}

	}

	// Return the possible combinations of a given key/ID.
	private final String[] combinations(String id) {

		// Returns each leading prefix of the path: a/b/c gives a, a/b and a/b/c. The builder
		// accumulates /a/b/c, and the leading slash is dropped from each entry.
		ArrayList<String> alist = new ArrayList<String>();

		StringBuilder sb = new StringBuilder(128);

		String[] nodes = StringTools.tokenize(id, "/");

		for (int i = 0; i < nodes.length; i++) {

			sb.append("/" + nodes[i]);

			alist.add(sb.substring(1));

		}

		String[] array = new String[alist.size()];

		return (alist.toArray(array));

	}

	// Given an array of IDs, merge the array elements into a single ID value.
	private final String merge(String[] nodes, int idx) {

		// Joins nodes 0 through idx with slashes, so ([a,b,c], 1) gives a/b; the result has the
		// same form as the keys from combinations, so the repeat table can be looked up with it.
		StringBuilder sb = new StringBuilder(128);

		for (int i = 0; i < (idx + 1); i++) {

			sb.append(nodes[i] + "/");

		}

		String str = sb.toString();

		// Drops the slash appended after the last node; idx must be at least 0.
		return (str.substring(0, str.length() - 1));

	}

}
