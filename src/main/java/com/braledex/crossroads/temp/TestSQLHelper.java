/*
 * Loads the database-schema message definitions from XML files and keeps each one in a static
 * field chosen by its id. It then fills a 40-slot value array and asks SQLHelper for an insert
 * built on the kq definition. The returned log object is printed field by field when its type is
 * 2, and as SQL text otherwise.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TestSQLHelper {

	
	//***************************************************
	// MessageDefinition references
	//***************************************************
	
	protected static MessageDefinition md_events;
	protected static MessageDefinition md_errors;
	protected static MessageDefinition md_request;
	protected static MessageDefinition md_response;
	protected static MessageDefinition md_summary;
	protected static MessageDefinition md_control;
	protected static MessageDefinition md_transform_request;
	protected static MessageDefinition md_transform_response;
	protected static MessageDefinition md_comms;
	
	/**
	 * Together the three formats split the current time. For example 14:05:09.042 on a given day
	 * gives 140509 from TIME_FORMAT_1 and 042 from TIME_FORMAT_2, alongside the yyyyMMdd date.
	 */
	private static SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");   
	private static SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");
	
	
	public static void main(String args[]) {
		
		try {
			
			String path_dbschema = "CBI/iris_cfg/dbschema";
			
			//**********************************************************
			// Load the message definitions of the database schema. 
			//**********************************************************
			
			File[] ammap = FileTools.listDirectory(path_dbschema, ".xml");
	
			// A trailing slash is added when missing, so CBI/iris_cfg/dbschema becomes
			// CBI/iris_cfg/dbschema/.
			MessageLoader mloader = new MessageLoader(path_dbschema.endsWith("/")?path_dbschema:path_dbschema + "/", false);
			
			// When listDirectory returns null, or no file has id kq, md_transform_request stays
			// null. getFields below then throws NullPointerException, which the catch prints.
			if (ammap != null) {
				
				for (File mmap : ammap) {
					
					MessageDefinition md = mloader.getMessageDefinition(mmap.getName());
					
					// Ids match case-insensitively. An id outside this list is ignored, and a
					// repeated id keeps the definition listed last.
					if (md.getId().equalsIgnoreCase("ev")) {
						md_events = md; 
					} else if (md.getId().equalsIgnoreCase("er")) {
						md_errors = md;
					} else if (md.getId().equalsIgnoreCase("xs")) {
						md_summary = md;
					} else if (md.getId().equalsIgnoreCase("rq")) {
						md_request = md;
					} else if (md.getId().equalsIgnoreCase("rs")) {
						md_response = md;
					} else if (md.getId().equalsIgnoreCase("cx")) {
						md_control = md;
					} else if (md.getId().equalsIgnoreCase("kq")) {
						md_transform_request = md;
					} else if (md.getId().equalsIgnoreCase("ks")) {	
						md_transform_response = md;
					} else if (md.getId().equalsIgnoreCase("cm")) {	
						md_comms = md;
					}
					
				}
				
			}
			
			ArrayList<byte[]> bval = new ArrayList<byte[]>();
			bval.add(StringTools.toByteArray("HELLOWORLD1"));
			bval.add(StringTools.toByteArray("HELLOWORLD2"));
			
			ArrayList fields = md_transform_request.getFields();
			// Slot 36 stays null, while the other slots with no value hold empty strings.
			String[] ss = new String[40];
			
			ss[0] = DATE_FORMAT_1.format(System.currentTimeMillis());
			ss[1] = TIME_FORMAT_1.format(System.currentTimeMillis());
			ss[2] = TIME_FORMAT_2.format(System.currentTimeMillis());
			ss[3] = "172.16.1.1";
			ss[4] = "52000";
			ss[5] = "1";
			ss[6] = "1";
			ss[7] = "0";
			ss[8] = "S";
			ss[9] = "R";
			ss[10] ="MMAP1";
			ss[11] ="MMAP2";
			ss[12] ="REST";
			ss[13] ="SID";
			ss[14] ="DID";
			ss[15] ="1234";
			ss[16] ="TELLER";
			ss[17] ="123456789";
			ss[18] ="A";
			ss[19] ="100";
			ss[20] ="0";
			ss[21] = "0";
			ss[22] ="USD";
			ss[23] ="";
			ss[24] ="";
			ss[25] ="";
			ss[26] ="";
			ss[27] ="";
			
			ss[28] ="100";
			ss[29] ="";
			ss[30] ="";
			ss[31] ="";
			ss[32] ="";
			ss[33] ="";
			ss[34] ="";
			ss[35] ="";
	
			ss[37] = "SERVER1";
			// Slots 38 and 39 hold the unpackHex text of two sample byte arrays.
			ss[38] = StringTools.unpackHex(StringTools.toByteArray("HELLOWORLD1"));
			ss[39] = StringTools.unpackHex(StringTools.toByteArray("HELLOWORLD2"));
			
			// Builds the insert for definition id kq from its field list and the 40 values in ss.
			SerializedSQLLogObject oLog = SQLHelper.getSQLInsertStatement(true, false, true, "testdb", "kq", fields, null, ss);
			if (oLog.getType()==2) {
				for (int i=0;i<oLog.getNumberOfFields();i++) {
					String v = oLog.getFieldValue(i);
					// A field whose text is the marker *IRIS*BYTE* keeps its data in
					// getFieldValueBytes, so it is printed as unpacked hex instead of the marker.
					if (v.equals("*IRIS*BYTE*")) {
						v = StringTools.unpackHex(oLog.getFieldValueBytes(i));
					}
					System.out.println(oLog.getFieldType(i) + " : " + v);
				}
			} else {
				System.out.println(oLog.getSQL());
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
