/*
 * Times one interval at a time as stop minus start, in milliseconds or nanoseconds depending on
 * which start/stop pair was called. Labeled results can be kept in a list, printed and averaged.
 * Units are not recorded, so stored values are only comparable when they were all taken with the
 * same pair.
 */
package com.esri.arcgis.discovery.util;

import java.util.ArrayList;

public class Stopwatch {
	private long _start = 0, 
				 _stop = 0;
	private ArrayList<Pair> _store = new ArrayList<Stopwatch.Pair>();
	
	public void startMillis() {
		// Clearing _stop means elapsedTime before the matching stop call returns minus the start
		// value.
		_stop = 0;
		_start = System.currentTimeMillis();
	}
	
	public void stopMillis() {
		_stop = System.currentTimeMillis();
	}
	
	public void startNano() {
		_stop = 0;
		_start = System.nanoTime();
	}
	
	public void stopNano() {
		_stop = System.nanoTime();
	}
	
	public void reset() {
		_start = 0;
		_stop = 0;
		_store.clear();
	}
	
	public long elapsedTime() {
		return _stop - _start;
	}
	
	public void printElapsedTime(String msg) {
		System.out.println(msg + " " + (_stop - _start) + ".");
	}
	
	public void storeElapsedTime(String msg) {
		Pair p = new Pair();
		p.msg = msg;
		p.elapsedTime = _stop - _start;
		_store.add(p);
	}
	
	public void printStoredValues() {
		System.out.println();
		for (Pair p : _store)
			System.out.println(p.msg + " " + p.elapsedTime + ".");
	}
	
	public double avgOfStoredValues() {
		if (_store.size() == 0)
			return 0;
		
		long sum = 0, count = _store.size();
		for (Pair p : _store)
			sum += p.elapsedTime;
		
		// Integer results 10, 20 and 25 give 55/3 = 18.33; an empty store returns 0 instead of
		// dividing by zero.
		return (double) sum/count;
	}
	
	private class Pair {
		protected String msg;
		protected long elapsedTime;
	}
}
