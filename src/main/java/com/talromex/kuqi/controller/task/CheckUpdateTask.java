/*
 * Checks for a newer install package by fetching a fixed update address over HTTP GET. It parses
 * the reply as flat XML into a map from element name to text and broadcasts the result on the
 * check-update action. Unlike the JSON tasks it has no Request: the URL comes from getUrl, and
 * getSerialId and getRequest both return null. The nested XMLUtils builds the map by running a SAX
 * parser with an XMLParseHandler, whose callback writes the text of each closed element into that
 * map.
 */
package com.talromex.kuqi.controller.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talromex.kuqi.config.ServerConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.response.CheckUpdateResponse;
import com.talromex.kuqi.controller.task.executor.HTTPGetTaskExecutor;
import com.talromex.kuqi.controller.task.executor.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CheckUpdateTask extends HTTPGetTask {

	private static final long serialVersionUID = 1L;

	private int taskState = TASK_STATUS_READY; // waiting
	private TaskExecutor executor;

	/**
	 * This is read from ServerConfig once, when the class is initialized, so later changes to the
	 * configured address are not seen here.
	 */
	private static final String CHECK_UPDATE_URL = ServerConfig.getUpdateAddress();

	@Override
	public String getUrl() {
		return CHECK_UPDATE_URL;
	}

	public CheckUpdateTask() throws Exception {
	}

	@Override
	public void onBegin(Context context) {
		taskState = TASK_STATUS_RUNNING; // running
		Intent intent = new Intent(TaskController.ACTION_CHECK_UPDATE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void execute(Context context) {
		executor = new HTTPGetTaskExecutor(this);
		executor.execute(context);
	}

	@Override
	public void onProgress(Context context, long done, long total) {
	}

	@Override
	public void onExecuted(Context context, String responseContent) {
		// Each key below is an element name from the reply. An absent element yields null, and for
		// duplicate names the last one parsed wins.
		HashMap<String, String> attributeMap = XMLUtils
				.parseSimpleXML(responseContent);
		CheckUpdateResponse response = new CheckUpdateResponse();
		response.setRespCode(attributeMap.get("respCode"));// 响应代码
		response.setRespMessage(attributeMap.get("respMessage"));// 响应描述
		response.setDescription(attributeMap.get("description"));// 安装包更新描述
		response.setDownloadUrl(attributeMap.get("downloadUrl"));// 安装包URL
		response.setFileName(attributeMap.get("fileName"));// 安装包名称
		// A missing fileSize becomes 0. A present one must be a decimal long, or Long.valueOf
		// throws NumberFormatException out of onExecuted.
		response.setFileSize(attributeMap.get("fileSize") == null ? 0 : Long.valueOf(attributeMap.get("fileSize")));// 安装包大小
		response.setFileVersion(attributeMap.get("fileVersion"));// 安装包版本

		Intent intent = new Intent(TaskController.ACTION_CHECK_UPDATE);
		// The event is set without looking at respCode, even when parsing produced an empty map.
		// The respCode field inside the response carries the server's result.
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_SUCCEED);
		intent.putExtra(TaskController.EXTRA_RESPONSE, response);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onError(Context context, int errorCode) {
		Intent intent = new Intent(TaskController.ACTION_CHECK_UPDATE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onEnd(Context context) {
		taskState = TASK_STATUS_END; // ended
		Intent intent = new Intent(TaskController.ACTION_CHECK_UPDATE);
		intent.putExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_END);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public int getTaskState() {
		return taskState;
	}

	@Override
	public void cancel() {
		taskState = TASK_STATUS_CANCELED; // cancelled
		if (executor != null)
			executor.cancel();
	}

	@Override
	public String getSerialId() {
		return null;
	}

	@Override
	public Request getRequest() {
		return null;
	}

	static class XMLUtils {

		/**
		 * Returns whatever the parser collected before it stopped. On malformed XML the exception
		 * is printed, and a partial or empty map comes back instead of an error.
		 */
		public static HashMap<String, String> parseSimpleXML(String xml) {
			final HashMap<String, String> map = new HashMap<String, String>();

			XMLParseHandler.ParseCallback callback = new XMLParseHandler.ParseCallback() {
				@Override
				public void onParse(String key, String value) {
					map.put(key, value);
				}
			};

			DefaultHandler handler = new XMLParseHandler(callback);
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(bais, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return map;
		}
	}

	/**
	 * Collects element text in one reusable buffer and reports it at each end tag as a (qName,
	 * text) pair. Attributes are ignored, and so is nesting.
	 */
	static class XMLParseHandler extends DefaultHandler {

		private ParseCallback callback;

		public interface ParseCallback {
			void onParse(String key, String value);
		}

		public XMLParseHandler(ParseCallback callback) {
			this.callback = callback;
		}

		private StringBuffer accumulator;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// The buffer is created once per document, and startElement and characters rely on it
			// existing.
			accumulator = new StringBuffer();
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes attributes) throws SAXException {
			// Clearing at every start tag keeps one element's text out of the next. An enclosing
			// element is reported with the text gathered since the last start tag. For example,
			// <r><fileSize>12</fileSize>\n</r> gives fileSize=12, then r=12 followed by the
			// newline.
			accumulator.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may split one text node across several calls, so chunks are appended rather than
			// assigned.
			accumulator.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, final String localName,
				String qName) throws SAXException {
			// qName is the key. SAXParserFactory is not namespace-aware by default, and in that
			// mode localName may be empty.
			callback.onParse(qName, accumulator.toString());
		}

		// External entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// An empty reader makes each external entity expand to no text.
			return new InputSource(new StringReader(""));
		}
	}
}
