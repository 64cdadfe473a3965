/*
 * Builds an XML message map from a list of field definitions and stores it as a file under a base
 * directory. getMessageMap builds a DOM tree with a MessageMap root whose Id is the name. It adds
 * one Field element per definition through writeFieldDefinitions, then serializes the tree with
 * indentation into a byte array. writeMessageMap either takes those bytes or builds them first,
 * creates the target directory if needed, and writes the file.
 */
package com.braledex.crossroads.phoenix.writer;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageWriter
{
	private String basepath;

	public MessageWriter(final String basepath)
	{
		// A trailing slash is added only when missing, so "out" and "out/" both become "out/" and
		// later paths can append "cfg_mmap/" directly.
		this.basepath = basepath.endsWith("/") ? basepath : basepath + "/";
	}

	public void writeMessageMap(final String name, final String prefix, final String suffix, final String dir,
			final ArrayList<FieldDefinition> fieldDefinitions) throws Exception
	{
		byte[] data = getMessageMap(name, suffix, fieldDefinitions);
		writeMessageMap(name, prefix, suffix, dir, data);
	}

	public void writeMessageMap(final String name, final String prefix, final String suffix, final String dir,
			final byte[] data) throws Exception
	{
		// <basepath>cfg_mmap/<dir>/<prefix>/mmap_<name><suffix>.xml
		String directoryPath = basepath + "cfg_mmap/" + dir + "/" + prefix;
		// The directory is created first because FileOutputStream cannot open a file whose parent
		// directory does not exist.
		if (!FileTools.isDirectoryExists(directoryPath))
		{
			FileTools.makeDirectory(directoryPath);
		}

		String path = directoryPath + "/mmap_" + name + suffix + ".xml";
		// Any existing file at this path is overwritten.
		FileOutputStream fos = new FileOutputStream(new File(path));
		fos.write(data);
		fos.close();
	}

	public byte[] getMessageMap(final String name, final String suffix,
			final ArrayList<FieldDefinition> fieldDefinitions) throws Exception
	{
		// MESSAGE MAP START
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element eMessageMap = doc.createElement("MessageMap");
		eMessageMap.setAttribute("Id", name);

		// FIELDS
		for (Element element : writeFieldDefinitions(doc, fieldDefinitions))
		{
			eMessageMap.appendChild(element);
		}

		// MESSAGE MAP END
		doc.appendChild(eMessageMap);
		doc.setXmlStandalone(true);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// This Apache-style output property sets three spaces per nesting level on transformers
		// that support it.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
		DOMSource dom = new DOMSource(doc);
		// 12 KB is only the starting capacity, and the buffer grows for larger maps.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(12 * 1024);
		StreamResult outp = new StreamResult(baos);
		t.transform(dom, outp);
		outp = null;
		doc = null;
		dom = null;
		t = null;
		tf = null;
		return baos.toByteArray();
	}

	private Element[] writeFieldDefinitions(Document doc, ArrayList<FieldDefinition> fieldDefinitions)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		
		for (FieldDefinition fd : fieldDefinitions)
		{
			Element eField = doc.createElement("Field");
			// Type, Length and Decimal are always written as decimal integers, while Description,
			// Default and Alias appear only when present.
			eField.setAttribute("Id", fd.getId());
			eField.setAttribute("Type", Integer.toString(fd.getType()));
			eField.setAttribute("Length", Integer.toString(fd.getLength()));
			eField.setAttribute("Decimal", Integer.toString(fd.getDecimal()));

			// DESCRIPTION
			String description = fd.getDescription();
			
			// Null, empty or whitespace-only text counts as absent, so " " writes no attribute,
			// but a non-blank value is written untrimmed.
			if (verified(description))
			{
				eField.setAttribute("Description", description);
			}

			// DEFAULT VALUE
			String dftval = fd.getDefaultValue();
			
			if (verified(dftval))
			{
				eField.setAttribute("Default", dftval);
			}

			// ALIAS
			ArrayList<String> aliases = fd.getAlias();
			if (verified(aliases))
			{
				// Only the first alias is written, and the rest of the list is ignored.
				eField.setAttribute("Alias", aliases.get(0));
			}

			// GETTING ALL ELEMENTS
			elements.add(eField);
		}
		
		Element[] elementArray = new Element[elements.size()];
		elements.toArray(elementArray);
		return elementArray;
	}

	/**
	 * String.trim strips characters up to U+0020, so a value passes only if it holds some other
	 * character.
	 */
	private boolean verified(String val)
	{
		if ((val != null) && (val.trim().length() > 0))
			return true;

		return false;
	}

	/**
	 * A list passes when it is non-null and holds at least one element, which makes get(0) in the
	 * caller in range.
	 */
	private boolean verified(ArrayList<?> alist)
	{
		if ((alist != null) && (alist.size() > 0))
			return true;

		return false;
	}
}
