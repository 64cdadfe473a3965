/*
 * Renders a format definition as MT text, one line per written field in the form fieldId:value
 * ended by CRLF, and stores the encoded text as this builder's bytes. Messages and fields are
 * visited in definition order. Each field's value is looked up by messageId/fieldId and formatted
 * by getValue according to the field type and any mask. The output has no nesting: the field ID
 * alone, not the message path, names each line.
 */
package com.braledex.crossroads.phoenix.builder;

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
 * Builder to compile MT documents for Phoenix.
 */
public class MTBuilder extends BuilderAbstract {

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
	 * 
	 * @throws Exception
	 *             Implementing method throws when it needs to.
	 */
	public MTBuilder(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped, boolean empty)
			throws Exception {

		super("MT");

		// All output is built during construction.
		this.initialize(fmtdef, hmapped, empty);

	}

	// Perform our initialization routine...
	private final void initialize(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped, boolean empty)
			throws Exception {

		StringBuilder sb = new StringBuilder(12288);

		// Without an encoding in the definition, the text is written as UTF-8.
		String global_cp = fmtdef.getEncoding();

		if (global_cp == null) {
			global_cp = "UTF-8";
		}

		ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();

		// Convert the format definition to MT...

		for (MessageDefinition md : mds) {

			ArrayList<FieldDefinition> fds = md.getFields();

			for (FieldDefinition fd : fds) {

				String key = md.getId() + "/" + fd.getId();

				MappedDefinition mapped = hmapped.get(key);

				// Unmapped fields are skipped unless empty output is requested, in which case
				// getValue gives them an empty value.
				if ((mapped == null) && (!empty)) {
					continue;
				}

				String val = getValue(fd, mapped, empty);

				if (val.length() == 0) {

					// The line is named by the sanitized field ID only, so fields with the same ID
					// in different messages give lines with the same name.
					sb.append((Sanitizer.sanitizeNode(fd.getId()) + ":\r\n"));

				} else {

					sb.append((Sanitizer.sanitizeNode(fd.getId()) + ":" + val + "\r\n"));

				}

			}

		}

		String mtdoc = sb.toString();

		// UTF-8 and Cp037 go through StringTools helpers; any other name goes to String.getBytes,
		// which throws UnsupportedEncodingException for a charset the JVM does not know.
		if (global_cp.equalsIgnoreCase("UTF-8")) {

			this.setBytes(StringTools.toByteArray(mtdoc));

		} else if (global_cp.equalsIgnoreCase("Cp037")) {

			this.setBytes(StringTools.toCp037ByteArray(mtdoc));

		} else {

			this.setBytes(mtdoc.getBytes(global_cp));

		}

	}

	// Return the formatted value of a field for the MT document.
	private final String getValue(FieldDefinition fd,
			MappedDefinition mapped, boolean empty) {

		// Stays null when there is no mapping and empty is false; initialize skips such fields
		// before calling this method.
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

			val = mapped.getValue();

		} else if (empty) {

			val = "";

		}

		switch (fd.getType()) {

		case 0:

			break;
		case 1:
		case 2:
		case 21:

			// Text is escaped with sanitizeMTValue, then masked with the first argument true and
			// zero decimals, or only passed through trimTrailing when there is no mask.
			val = Sanitizer.sanitizeMTValue(val);

			if (mask != null) {

				val = Masking.mask(true, fd.getLength(), 0, mask, val);

			} else {

				val = StringTools.trimTrailing(val);

			}

			break;
		case 11:
		case 12:
		case 13:

			// Numeric values are masked here without sanitizeNumericValue. The default mask is
			// length-1 '#', then '0', plus '.' and one '0' per decimal, so length 5 with 2
			// decimals gives ####0.00.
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

			val = Masking.mask(false, fd.getLength(),
					fd.getDecimal(), mask, val);

			break;
		case 14:

			// Type 14 uses twice the length for its digits: length 3 with no decimals gives
			// #####0.
			if (mask == null) {

				int dec = fd.getDecimal();

				if (dec > 0) {
					mask = "################################################################################################################################"
							.substring(0, ((fd.getLength() * 2) - 1))
							+ "0."
							+ "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
									.substring(0, fd.getDecimal());
				} else {
					mask = "################################################################################################################################"
							.substring(0, ((fd.getLength() * 2) - 1))
							+ "0";
				}

			}

			val = Masking.mask(false, fd.getLength(),
					fd.getDecimal(), mask, val);

			break;
		case 23:

			try {

				// Boolean.parseBoolean is true only for the text true in any case, so true gives Y
				// while Y, 1 or null give N.
				boolean b = Boolean.parseBoolean(val);

				val = (b == true) ? "Y" : "N";

			} catch (Exception ex) {

				val = "N";

			}

			break;
		default:

			// Other types take the same default numeric mask as 11 to 13.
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

			val = Masking.mask(false, fd.getLength(),
					fd.getDecimal(), mask, val);

		}

		return (val);

	}

}
