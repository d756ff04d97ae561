/*
 * Base for queue payloads stored as JSON; toJson and fromJson both go through
 * PropertyBasedInterfaceMarshal so subclasses survive the round trip.
 */
package com.fenrolio.android.data.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class  QueueItemContent {
	
	
	public String toJson() {
		return getGson().toJson(this);
	}
	
	/**
	 * Works despite the abstract target because the adapter builds the subclass named in the JSON.
	 */
	public static QueueItemContent fromJson(String json) {
		return getGson().fromJson(json,QueueItemContent.class);
	};
	
	private static Gson getGson() {
		return new GsonBuilder().registerTypeHierarchyAdapter(QueueItemContent.class, new PropertyBasedInterfaceMarshal()).create();
	}

}
