/*
 * Builds an XML document whose root element is ArcGISOnlineURIList, with one setter per entry.
 * Each setter hands the root element, an element name from the constants and its argument to
 * XMLUtil.createChildElement, then returns this so calls can be chained. toString serializes the
 * document built so far through XMLUtil.xmlDocumentToString.
 */
package com.esri.arcgis.portal.util;

import org.w3c.dom.Document;

import com.esri.arcgis.discovery.util.XMLUtil;

public class AOURIListMaker {

	/**
	 * Root element name; each of the other constants names the child element written by one
	 * setter.
	 */
	public static final String ARCGIS_ONLINE_URI_LIST_ELEM = "ArcGISOnlineURIList";
	public static final String BASE_ELEM = "Base";
	public static final String NAME_ELEM = "Name";
	public static final String SECURE_ELEM = "Secure";
	public static final String UPDATE_ELEM = "Update";
	public static final String PING_TEST_ELEM = "PingTest";
	public static final String BASE_MAP_QUERY_ELEM = "BasemapQuery";
	public static final String GLOBE_BASE_MAP_QUERY_ELEM = "GlobeBasemapQuery";
	public static final String SPEED_TEST_ELEM = "SpeedTest";
	public static final String BING_ADAPTOR_ELEM = "BingAdaptor";
	public static final String NEW_ACCOUNT_ELEM = "NewAccount";
	public static final String FORGOTTON_PASSOWRD_ELEM = "ForgottenPassword";

	/**
	 * Created once in the constructor and never replaced, so every setter and toString act on this
	 * same document.
	 */
	private Document xmlDoc = null;

	public AOURIListMaker() {
		try {
			this.xmlDoc = XMLUtil.createNewXMLDocument(ARCGIS_ONLINE_URI_LIST_ELEM);
		} catch (Exception e) {
			// Any failure from XMLUtil while creating the document is rethrown as a
			// RuntimeException, so the constructor declares no exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returning this lets a list be written as new
	 * AOURIListMaker().setBaseURL(b).setName(n).toString().
	 */
	public AOURIListMaker setBaseURL(String baseURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), BASE_ELEM, baseURL);
		return this;
	}

	public AOURIListMaker setName(String name) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), NAME_ELEM, name);
		return this;
	}

	public AOURIListMaker setSecureURL(String secureURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), SECURE_ELEM, secureURL);
		return this;
	}

	public AOURIListMaker setUpdateURL(String updateURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), UPDATE_ELEM, updateURL);
		return this;
	}

	public AOURIListMaker setPingTestURL(String pingTestURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), PING_TEST_ELEM, pingTestURL);
		return this;
	}

	public AOURIListMaker setBasemapQuery(String basemapQuery) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), BASE_MAP_QUERY_ELEM, basemapQuery);
		return this;
	}

	public AOURIListMaker setGlobeBasemapQuery(String globeBasemapQuery) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), GLOBE_BASE_MAP_QUERY_ELEM, globeBasemapQuery);
		return this;
	}

	public AOURIListMaker setSpeedTestURL(String speedTestURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), SPEED_TEST_ELEM, speedTestURL);
		return this;
	}

	public AOURIListMaker setBingAdaptorURL(String bingAdaptorURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), BING_ADAPTOR_ELEM, bingAdaptorURL);
		return this;
	}

	public AOURIListMaker setNewAccountURL(String newAccountURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), NEW_ACCOUNT_ELEM, newAccountURL);
		return this;
	}

	public AOURIListMaker setForgottenPasswordURL(String forgottenPasswordURL) {
		XMLUtil.createChildElement(xmlDoc.getDocumentElement(), FORGOTTON_PASSOWRD_ELEM, forgottenPasswordURL);
		return this;
	}

	public String toString() {
		try {
			return XMLUtil.xmlDocumentToString(xmlDoc);
		} catch (Exception e) {
			// Serialization failures are rethrown unchecked because toString cannot declare
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
