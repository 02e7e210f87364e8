package com.galdeno.entity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a query. pageNumber counts from 1; toString is the JSON the page receives.
 */
public class Page {
	private int pageNumber = 1;
	private int lineNumber = 10;
	private int totalCount;
	private List<?> result;

	public Page() {
	}

	public Page(int pageNumber, int lineNumber) {
		this.pageNumber = pageNumber;
		this.lineNumber = lineNumber;
	}

	public int getStartRow() {
		return (pageNumber - 1) * lineNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public List<?> getResult() {
		return result;
	}

	public void setResult(List<?> result) {
		this.result = result;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("pageNumber", pageNumber);
			json.put("lineNumber", lineNumber);
			json.put("totalCount", totalCount);
			// Each item's toString is its JSON, so the list's toString is a JSON array.
			json.put("result", new JSONArray(result == null ? "[]" : result.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
