/*
 * Maps weight contexts to float sort weights, built empty or from a map keyed by strings or by
 * contexts, and read back one context at a time.
 */
package com.fenrolio.android.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SortWeight implements Serializable
{
	public static SortWeight empty()
	{
		return new SortWeight(new HashMap<WeightContext, Float>());
	}

	public static SortWeight fromStringMap(Map<String, Float> map)
	{
		Map<WeightContext, Float> lNewMap = new HashMap<WeightContext, Float>();

		// Entries whose key WeightContext.fromKey turns into null are dropped.
		for (Map.Entry<String, Float> entry : map.entrySet())
		{
			WeightContext context = WeightContext.fromKey(entry.getKey());

			if (context != null)
			{
				lNewMap.put(context, entry.getValue());
			}
		}

		return fromContextMap(lNewMap);
	}

	public static SortWeight fromContextMap(Map<WeightContext, Float> map)
	{
		return new SortWeight(map);
	}

	private SortWeight(Map<WeightContext, Float> map)
	{
		// Copies the map, so later changes to the caller's map leave these weights alone.
		weights = new HashMap<WeightContext, Float>(map);
	}

	public float getWeight(WeightContext context)
	{
		Float lVal = weights.get(context);
		// A context with no entry weighs 0.
		return lVal == null ? 0 : lVal;
	}

	private Map<WeightContext, Float> weights;
}
