/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. A physical file is a text file of the store (see AS400), one field a line, as DSPFFD lists them:
 *   NAME TYPE LENGTH DECIMALS TEXT...
 * TYPE is the DDS data type: A character, P packed, S zoned, B binary, H hex (any other letter counts as
 * character); LENGTH the DDS length (digits for P, S and B); TEXT the rest of the line. Its one record format
 * is named after the file.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

public class AS400FileRecordDescription {

	private final String path;

	public AS400FileRecordDescription(AS400 system, String path) {
		this.path = path;
	}

	public RecordFormat[] retrieveRecordFormat() throws AS400Exception, IOException {
		File f = AS400.object(path);
		if (!f.isFile()) throw new AS400Exception("CPF9812 File " + path + " not found.");
		ArrayList<FieldDescription> fields = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath())) {
			if (line.isBlank()) continue;
			String[] a = line.trim().split("\\s+", 5);
			int len = Integer.parseInt(a[2]);
			int dec = Integer.parseInt(a[3]);
			String text = a.length > 4 ? a[4] : "";
			fields.add(switch (a[1].toUpperCase()) {
				case "P" -> new PackedDecimalFieldDescription(a[0], len / 2 + 1, len, dec, text);
				case "S" -> new ZonedDecimalFieldDescription(a[0], len, len, dec, text);
				case "B" -> new BinaryFieldDescription(a[0], len < 5 ? 2 : len < 10 ? 4 : 8, len, text);
				case "H" -> new HexFieldDescription(a[0], len, len, text);
				default -> new FieldDescription(a[0], len, len, text);
			});
		}
		return new RecordFormat[] { new RecordFormat(fields.toArray(new FieldDescription[0])) };
	}
}
