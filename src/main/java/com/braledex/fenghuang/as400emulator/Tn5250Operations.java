package com.braledex.fenghuang.as400emulator;

import java.util.ArrayList;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.writer.MessageWriter;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.HexFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.ZonedDecimalFieldDescription;

/**
 * Session on an IBM i that signs on and reads the field descriptions of a file (as DSPFFD shows them) through jt400's record level access.
 */
public class Tn5250Operations {

	private AS400 system;

	/**
	 * @param socket connection to the IBM i
	 * @param user user profile
	 * @param password password
	 * @param device 5250 session device name, not used: no display session is opened
	 */
	public Tn5250Operations(SocketObj socket, String user, String password, String device) throws Exception {
		// This shares the socket's AS400 object, so the user and password set here apply to that
		// connection.
		this.system = socket.getSystem();
		this.system.setUserId(user);
		this.system.setPassword(password.toCharArray());
	}

	/** signs on, connecting the record level access service. */
	public void login() throws Exception {
		// Connecting the service is what signs on, so wrong credentials fail here.
		system.connectService(AS400.RECORDACCESS);
	}

	public void logout() throws Exception {
		system.disconnectService(AS400.RECORDACCESS);
	}

	/**
	 * Message map of the fields of a file
	 * @param libFile "LIBRARY/FILE", the library may be *LIBL
	 * @return Phoenix message map XML named after the file: one field a file field, its text as description
	 *         (and as alias when it is one word, as GenerateAS400PF writes the alias into the text)
	 */
	public byte[] extractFieldsDSPFFD(String libFile) throws Exception {
		// Example: "MYLIB/CUSTMAST" gives n 5, file "CUSTMAST" and the path of CUSTMAST.FILE in
		// MYLIB.LIB. Only the file name is upper-cased. Without a '/', n is -1 and substring(0,
		// -1) throws.
		int n = libFile.indexOf('/');
		String file = libFile.substring(n + 1).toUpperCase();
		String path = QSYSObjectPathName.toPath(libFile.substring(0, n), file, "FILE");

		ArrayList<FieldDefinition> afds = new ArrayList<>();
		// Only the first record format is read, so a file with several formats contributes just
		// that one.
		for (FieldDescription fd : new AS400FileRecordDescription(system, path).retrieveRecordFormat()[0].getFieldDescriptions()) {
			afds.add(getFieldDefinition(file, fd));
		}
		return new MessageWriter("").getMessageMap(file, "", afds);
	}

	/*
	 * DDS data type to phoenix field: P packed 14 and S zoned 13 (length in bytes, decimals), B binary 15/16/17 by size, H hex binary 0,
	 * any other (A, dates, times, DBCS, float) character 21 of its byte length
	 */
	private static final FieldDefinition getFieldDefinition(String file, FieldDescription fd) {
		int type = 21;
		int dec = 0;
		// Length is in bytes, not digits. For example, packed 7,2 is 4 bytes with dec 2, zoned 7,2
		// is 7 bytes, and binary 9,0 is 4 bytes.
		int len = fd.getDataType().getByteLength();
		if (fd instanceof PackedDecimalFieldDescription) {
			type = 14;
			dec = ((PackedDecimalFieldDescription) fd).getDecimalPositions();
		} else if (fd instanceof ZonedDecimalFieldDescription) {
			type = 13;
			dec = ((ZonedDecimalFieldDescription) fd).getDecimalPositions();
		} else if (fd instanceof BinaryFieldDescription) {
			// 2 bytes give 15, 4 bytes give 16, and any other size gives 17.
			type = len == 2 ? 15 : len == 4 ? 16 : 17;
		} else if (fd instanceof HexFieldDescription) {
			type = 0;
		}
		String text = fd.getTEXT() == null ? null : fd.getTEXT().trim();
		ArrayList<String> aalias = null;
		// Only one-word text becomes an alias. "CUSNBR" gives alias CUSNBR; "CUSTOMER NUMBER"
		// gives none.
		if (text != null && text.length() > 0 && text.indexOf(' ') < 0) {
			aalias = new ArrayList<>();
			aalias.add(text);
		}
		return new FieldDefinition(file, fd.getFieldName(), aalias, null, null, type, len, dec, null, null, 0, null, (byte) 0, null, null, null, text, false, null);
	}
}
