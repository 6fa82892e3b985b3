/*
 * Pulls the code attribute and message text of an OGC ServiceExceptionReport out of a local XML
 * file. parseFile turns the file into a file: URI. parseUrl builds a namespace-aware SAX parser
 * with external entities disabled and decodes the stream with the encoding XmlWriter detects. It
 * then runs ServiceExceptionHandler over the document and returns the ServiceExceptionInfo that
 * handler filled in.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ServiceExceptionParser {

	/**
	 * Contains the result of the service exception.
	 **/
	public static final class ServiceExceptionInfo {

		private String code;
		private String message;

		public ServiceExceptionInfo() {}

		public void setCode(String code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Parser for OGC service exception.
	 */
    private static final class ServiceExceptionHandler extends DefaultHandler {
		private boolean inReport;
		private boolean inException;
		/**
		 * Holds the local name of the most recently started element and is not cleared on end
		 * tags.
		 */
		private String currentElement;
		private StringBuilder textBuffer;

		private ServiceExceptionInfo sei;

		public ServiceExceptionHandler() {
            super();
            sei = new ServiceExceptionInfo();
		}

		private boolean isServiceException(String element) {
			return "ServiceException".equals(element);
		}

		public ServiceExceptionInfo getResult() {
			return sei;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is kept only while the latest started element is ServiceException. SAX may
			// split one text node into several calls, so the chunks are appended rather than
			// assigned.
			if (isServiceException(currentElement)) {
				textBuffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// The factory is namespace-aware, so localName is filled in and prefixed tags such as
			// ogc:ServiceException still match.
			if ("ServiceExceptionReport".equals(localName)) {
				inReport = false;
			}
			else if ("ServiceException".equals(localName)) {
				inException = false;
				// Each ServiceException overwrites the message, so if a report holds several, the
				// text of the last one is kept.
				sei.setMessage(textBuffer.toString());
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentElement = localName;
			if ("ServiceExceptionReport".equals(localName)) {
				inReport = true;
				// getValue returns null when the report has no code attribute, and that null is
				// stored as the code.
				sei.setCode(attributes.getValue("code"));
			}
			else if ("ServiceException".equals(localName)) {
				inException = true;
			}

			// A fresh buffer for each ServiceException start drops any text collected for an
			// earlier exception element.
			if (isServiceException(currentElement)) {
				textBuffer = new StringBuilder();
			}
		}
	}

	/**
	 * Parse an URL for a service exception.
	 */
	private ServiceExceptionInfo parseUrl(String url) throws IOException, SAXException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // do not resolve external entities
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException | SAXException e) {
                // feature not supported by this parser
            }
            SAXParser sp = spf.newSAXParser();
            ServiceExceptionHandler seh = new ServiceExceptionHandler();
            URL xmlUrl = new URL(url);

            // The reader below decodes with this charset, and the InputSource is given characters
            // instead of bytes, so the parser does not detect the encoding itself.
            String encoding = XmlWriter.INSTANCE.detectEncodingFromUrl(xmlUrl);

            // try-with-resources closes the reader and the stream after parsing, also when parse
            // throws.
            try (InputStream is = new URL(url).openStream();
                 InputStreamReader isr = new InputStreamReader(is, encoding)) {

                sp.parse(new InputSource(isr), seh);
                return seh.getResult();
            }
        } catch (ParserConfigurationException pce) {
            // Only a parser configuration failure is logged and turned into a null result; IO and
            // SAX errors reach the caller.
            AppLog.logException(pce);
        }
        return null;
	}

	/**
	 * Parse a local file.
	 */
	public ServiceExceptionInfo parseFile(File f) throws IOException, SAXException {
		// toURI yields an absolute file: URI, which parseUrl can turn into a URL.
		return parseUrl(f.toURI().toString());
	}
}
