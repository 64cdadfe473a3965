/*
 * Turns a message into bytes or a value map according to an operations definition. Each public
 * pipeline loads the definition and derives the input format from the raw data, or uses a value
 * map instead. It then builds a parser and derives the output format from that parser. Next it
 * loads the transform and wraps everything in an OperationsExecution, whose mapped buffers go to a
 * builder chosen by output type. The definition, message and transform loaders all receive the
 * same normalized base path, and both buffer loaders share one MessageLoader.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.builder.BuilderInterface;
import com.braledex.crossroads.phoenix.common.BuilderTools;
import com.braledex.crossroads.phoenix.common.ParserTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.core.Buffer;
import com.braledex.crossroads.phoenix.core.OperationsExecution;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.ParserInterface;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class OperationsLoader
{
	private String basepath;
	private OperationsDefinitionLoader dload;
	private MessageLoader mload;
	private TransformLoader tload;
	private InputBufferLoader ibload;
	private OutputBufferLoader obload;
	
	/**
	 * Only warms up the encodings; no loaders are created and the base path stays null.
	 */
	public OperationsLoader()
	{
		makeBytes();
	}
	
	/**
	 * A base path of "defs" becomes "defs/", "defs/" stays as is, and null or empty becomes "" so
	 * file paths are used as given.
	 */
	public OperationsLoader(String basepath, boolean forbidalias)
	{
		if (basepath != null && basepath.length() != 0)
			this.basepath = (basepath.endsWith("/") ? basepath : basepath + "/");
		else {
			this.basepath = "";
		}
		
		makeBytes();

		this.dload = new OperationsDefinitionLoader(this.basepath);
		this.mload = new MessageLoader(this.basepath, forbidalias);
		this.tload = new TransformLoader(this.basepath);
		// Both buffer loaders read message definitions through this single MessageLoader.
		this.ibload = new InputBufferLoader(this.mload);
		this.obload = new OutputBufferLoader(this.mload);
	}
	
	public final String getBasePath()
	{
		return this.basepath;
	}
	
	public final OperationsDefinition getOperationsDefinition(String path)
	throws Exception
	{
		return this.dload.getOperationsDefinition(path);
	}
	
	public final MessageLoader getMessageLoader()
	{
		return this.mload;
	}
	
	public final FormatDefinition getInputFormat(OperationsDefinition od, byte[] data)
	throws Exception
	{
		return this.ibload.getInputBuffer(od.getName(), od.getInputElement(), data);
	}
	
	/**
	 * The map is serialized to bytes first so it can be parsed like any raw message of the input
	 * format's type.
	 */
	public final ParserInterface getParser(FormatDefinition in_fd, HashMap<String, String> hmap)
	throws Exception
	{
		return ParserTools.getParser(in_fd.getType(), SerializeTools.getBytes(hmap), in_fd);
	}
	
	public final ParserInterface getParser(FormatDefinition in_fd, byte[] data)
	throws Exception
	{
		return ParserTools.getParser(in_fd.getType(), data, in_fd);
	}
	
	public final ParserInterface getParser(HashMap<String, String> hvalues, HashMap<String, FieldDefinition> hfields, boolean mapalias)
	throws Exception
	{
		return ParserTools.getParser(hvalues, hfields, mapalias);
	}
	
	public final ParserInterface getParser(HashMap<String, String> hvalues)
	throws Exception
	{
		return ParserTools.getParser(hvalues);
	}
	
	public final FormatDefinition getOutputFormat(OperationsDefinition od, ParserInterface psi)
	throws Exception
	{
		return this.obload.getOutputBuffer(od.getName(), psi, od.getOutputElement());
	}
	
	public final TransformDefinition getTransformDefinition(OperationsDefinition od)
	throws Exception
	{
		return this.tload.getTransformDefinition(od.getTransformElement());
	}
	
	public final TransformDefinition getTransformDefinition(String path)
	throws Exception
	{
		return this.tload.getTransformDefinition(path);
	}
	
	public final OperationsExecution getOperationsExecution(OperationsDefinition od, FormatDefinition in_fd, FormatDefinition out_fd, ParserInterface parser, TransformDefinition transform, boolean mapalias, boolean useDefault)
	{

		return new OperationsExecution(od.getName(), in_fd, out_fd, parser, transform, null, useDefault, false);
	}
	
	/**
	 * Order matters: the output format depends on the parser built from the input data, because
	 * occurrence counts and path variables in the output layout are read from it.
	 */
	public final byte[] getBytes(String path, byte[] data, boolean useDefault, boolean alias)
	throws Exception
	{
		
		OperationsDefinition od = getOperationsDefinition(path);
		
		FormatDefinition in_fd = getInputFormat(od, data);
		
		ParserInterface parser = getParser(in_fd, data);
		
		FormatDefinition out_fd = getOutputFormat(od, parser);
		
		TransformDefinition td = getTransformDefinition(od);
		
		OperationsExecution oe = getOperationsExecution(od, in_fd, out_fd, parser, td, alias, useDefault);

		return getBytes(oe, alias);
	}
	
	/**
	 * Starts from field values instead of raw bytes, so no input format is derived from data and
	 * the map parser supplies the values for the output layout.
	 */
	public final byte[] getBytes(String path, HashMap<String, String> hvalues, boolean useDefault, boolean alias)
	throws Exception
	{
		
		OperationsDefinition od = getOperationsDefinition(path);

		ParserInterface parser = getParser(hvalues);
		
		FormatDefinition out_fd = getOutputFormat(od, parser);
		
		TransformDefinition td = getTransformDefinition(od);
		
		OperationsExecution oe = getOperationsExecution(od, out_fd, out_fd, parser, td, alias, useDefault);
		
		return getBytes(oe, alias);
	}
	
	/**
	 * Runs the same pipeline as the byte-producing overload but asks the builder for a field map
	 * instead of encoded bytes.
	 */
	public final HashMap<String, String> getValues(String path, byte[] data, boolean useDefault, boolean alias)
	throws Exception
	{
		
		OperationsDefinition od = getOperationsDefinition(path);
		
		FormatDefinition in_fd = getInputFormat(od, data);
		
		ParserInterface parser = getParser(in_fd, data);
		
		FormatDefinition out_fd = getOutputFormat(od, parser);
		
		TransformDefinition td = getTransformDefinition(od);
		
		OperationsExecution oe = getOperationsExecution(od, in_fd, out_fd, parser, td, alias, useDefault);

		return getValues(oe, alias);
	}
	
	/**
	 * Value-map counterpart of the method above; no input format is derived, so the execution
	 * receives null in its place.
	 */
	public final HashMap<String, String> getValues(String path, HashMap<String, String> hvalues, boolean useDefault, boolean alias)
	throws Exception
	{
		
		OperationsDefinition od = getOperationsDefinition(path);
		
		ParserInterface parser = getParser(hvalues);
		
		FormatDefinition out_fd = getOutputFormat(od, parser);
		
		TransformDefinition td = getTransformDefinition(od);
		
		OperationsExecution oe = getOperationsExecution(od, null, out_fd, parser, td, alias, useDefault);
		
		return getValues(oe, alias);
	}
	
	public final byte[] getBytes(OperationsExecution oe, boolean alias)
	throws Exception
	{
		return getBytes(oe, oe.getOutputType(), alias);
	}
	
	public final byte[] getBytes(OperationsExecution oe, boolean empty, boolean alias)
	throws Exception
	{
		return getBytes(oe, oe.getOutputType(), empty, alias);
	}
	
	/**
	 * The empty flag given to the builder is true unless the input type is ISO, compared ignoring
	 * case; for example, an input type of "iso" gives false.
	 */
	public final byte[] getBytes(OperationsExecution oe, String type, boolean alias)
	throws Exception
	{
		Buffer buffer = oe.map();
		BuilderInterface bdi = BuilderTools.getBuilder(type, oe.getOutputFormatDefinition(), buffer.getBuffers(), !oe.getInputType().equalsIgnoreCase("ISO"), alias);
		
		return bdi.getBytes();
	}
	
	/**
	 * Same as above, but the caller chooses the empty flag instead of having it derived from the
	 * input type.
	 */
	public final byte[] getBytes(OperationsExecution oe, String type, boolean empty, boolean alias)
	throws Exception
	{
		Buffer buffer = oe.map();
		BuilderInterface bdi = BuilderTools.getBuilder(type, oe.getOutputFormatDefinition(), buffer.getBuffers(), empty, alias);
		
		return bdi.getBytes();
	}
	
	/**
	 * Builds directly from already mapped values, skipping the execution and its mapping step; the
	 * empty flag is always true here.
	 */
	public final byte[] getBytesUnmapped(HashMap<String, MappedDefinition> hvalues, FormatDefinition fd, String type, boolean alias)
	throws Exception
	{
		BuilderInterface bdi = BuilderTools.getBuilder(type, fd, hvalues, true, alias);
		
		return bdi.getBytes();
	}

	/**
	 * Always uses the HashMap builder with the empty flag set, whatever the execution's output
	 * type.
	 */
	public final HashMap<String, String> getValues(OperationsExecution oe, boolean alias)
	throws Exception
	{
		Buffer buffer = oe.map();
		BuilderInterface bdi = BuilderTools.getBuilder("HashMap", oe.getOutputFormatDefinition(), buffer.getBuffers(), true, alias);
		
		return bdi.getValues();
	}
	
	/**
	 * Encodes each character code from 0 to 126 into Cp037 and UTF-8 and discards the results; an
	 * unsupported charset only prints a stack trace, so construction does not fail here.
	 */
	public static void makeBytes()
	{
		for (int i = 0; i < 127; i++) {
			try {
				new String(new char[] { (char)i }).getBytes("Cp037");
				new String(new char[] { (char)i }).getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
	}
}
