/*
 * Writes an XML catalog to a temporary file beside the destination, parses that file, and renames
 * it over the destination only if parsing succeeds and the required elements are present. The
 * public entry point runs copy, then validate, then the rename, in that order. A flag set after
 * the rename tells the finally block whether to clean up. On any failure an optional rejected path
 * gets a copy of the temporary file, and the temporary file is then deleted, so a failed run
 * leaves the destination untouched.
 */
package com.velmevik.main.library.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** Promotes an XML catalog only after the complete stream has been parsed successfully. */
public final class CatalogSnapshotFile {
	private CatalogSnapshotFile() {}

	public static void writeValidatedAndReplace(InputStream input, String destination) throws IOException {
		writeValidatedAndReplace(input, destination, null);
	}

	public static void writeValidatedAndReplace(
			InputStream input,
			String destination,
			String rejected) throws IOException {
		if (input == null || destination == null) {
			throw new IOException("Нет XML-каталога для сохранения");
		}
		// A destination with no parent directory, such as a bare file name, is rejected, because
		// the temporary file must be created in that directory.
		File output = new File(destination);
		File parent = output.getParentFile();
		if (parent == null || (!parent.exists() && !parent.mkdirs())) {
			throw new IOException("Не создан каталог снимка");
		}
		// The temporary file sits in the same directory as the destination, so the rename never
		// moves it to another directory.
		File temporary = File.createTempFile(output.getName(), ".part", parent);
		// Set only after a successful rename. The finally block uses it to tell success from any
		// exception thrown by copy, validate or the rename.
		boolean promoted = false;
		try {
			copy(input, temporary);
			validate(temporary);
			// A failed rename is reported as an IOException, so it takes the same cleanup path as
			// a parse failure.
			if (!temporary.renameTo(output)) {
				throw new IOException("Не удалось опубликовать XML-каталог");
			}
			promoted = true;
		} finally {
			// A copy is kept only for a failed run and only when a rejected path was given. It
			// must be made before the delete below. Errors while copying are swallowed so they do
			// not replace the exception already in flight.
			if (!promoted && rejected != null && temporary.exists()) {
				File rejectedFile = new File(rejected);
				File rejectedParent = rejectedFile.getParentFile();
				if (rejectedParent != null && (rejectedParent.exists() || rejectedParent.mkdirs())) {
					try {
						copyFile(temporary, rejectedFile);
					} catch (IOException ignored) {
						// The rejected copy is optional; the pending error is reported instead.
					}
				}
			}
			// Runs on every failure, whether or not a rejected copy was made. The result of delete
			// is not checked.
			if (!promoted && temporary.exists()) temporary.delete();
		}
	}

	private static void copyFile(File source, File target) throws IOException {
		try (InputStream input = new FileInputStream(source);
		    FileOutputStream output = new FileOutputStream(target)) {
			byte[] buffer = new byte[16000];
			int read;
			while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
			output.flush();
		}
	}

	/**
	 * Copies until end of stream but does not close input; the caller keeps ownership of it.
	 */
	private static void copy(InputStream input, File output) throws IOException {
		try (FileOutputStream writer = new FileOutputStream(output)) {
			byte[] buffer = new byte[16000];
			int read;
			while ((read = input.read(buffer)) != -1) writer.write(buffer, 0, read);
			writer.flush();
		}
	}

	/**
	 * Parses the whole file, so truncated or malformed XML fails here. Any exception from parser
	 * setup or parsing becomes an IOException. The structure check then requires a root, filter
	 * and items at the second level, and at least one item at the third. Categories are reported
	 * in the message but not required. For example, <c><filter/><items><item/></items></c> passes
	 * with records=1.
	 */
	private static void validate(File file) throws IOException {
		// Assigned inside the try and read after it; the catch always throws, so they are
		// definitely assigned by the time they are read.
		final boolean rootSeen;
		final boolean filterSeen;
		final boolean itemsSeen;
		final boolean categoriesSeen;
		final int records;
		try (InputStream input = new FileInputStream(file)) {
			CatalogStructure handler = new CatalogStructure();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness the name argument is the full qualified name, so a
			// prefixed tag such as x:items does not match.
			factory.setNamespaceAware(false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(input), handler);
			rootSeen = handler.rootSeen;
			filterSeen = handler.filterSeen;
			itemsSeen = handler.itemsSeen;
			categoriesSeen = handler.categoriesSeen;
			records = handler.records;
		} catch (Exception error) {
			throw new IOException("XML-каталог не разбирается", error);
		}
		if (!rootSeen || !filterSeen || !itemsSeen || records == 0) {
			throw new IOException("XML-каталог не содержит ожидаемых данных: root=" + rootSeen + ", filter=" +
			    filterSeen + ", items=" + itemsSeen + ", categories=" + categoriesSeen + ", records=" + records);
		}
	}

	/**
	 * Tracks element depth as the parser enters and leaves elements. The root element is depth 1.
	 */
	private static final class CatalogStructure extends DefaultHandler {
		int depth;
		boolean rootSeen;
		boolean filterSeen;
		boolean itemsSeen;
		boolean categoriesSeen;
		int records;

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			depth++;
			if (depth == 1) rootSeen = true;
			if (depth == 2 && "filter".equalsIgnoreCase(name)) filterSeen = true;
			if (depth == 2 && "items".equalsIgnoreCase(name)) itemsSeen = true;
			if (depth == 2 && "categories".equalsIgnoreCase(name)) categoriesSeen = true;
			// Counts an item under any second-level element, not only under items.
			if (depth == 3 && "item".equalsIgnoreCase(name)) records++;
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			depth--;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity resolves to empty input, so the parser does not read any
			// external resource.
			return new InputSource(new StringReader(""));
		}
	}
}
