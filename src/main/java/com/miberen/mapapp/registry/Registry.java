/*
 * Process-wide singleton that holds providers and per-kind listener lists, answers provider
 * queries by Criteria and starts all providers at once.
 */
package com.miberen.mapapp.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Registry {

	private static Registry _instance;
	private HashSet<Provider> providers = new HashSet<Provider>();
	private HashMap<Provider.Kind, ArrayList<Listener>> entriesByKind = new HashMap<Provider.Kind, ArrayList<Listener>>();
	
	private Registry(){};
	
	/**
	 * Creates the instance lazily on the first call and returns the same one afterwards.
	 */
	public static Registry getInstance(){
		if (_instance == null)
			_instance = new Registry();
		return _instance;
	}
	
	public List<Provider> findProviders(Criteria c){
		ArrayList<Provider> l = new ArrayList<Provider>();
		
		for (Provider p : providers){
			if (p.matches(c))
				l.add(p);
		}
		
		return l;
	}
	
	/**
	 * Returns the stored list itself, or null when no list is stored for that kind.
	 */
	public List<Listener> getEntries(Provider.Kind kind){
		return entriesByKind.get(kind);
	}
	
	/**
	 * Returns the first match in HashSet iteration order, which is unspecified, or null when
	 * nothing matches.
	 */
	public Provider findProvider(Criteria c){
		List<Provider> l = findProviders(c);
		if (l.size() > 0)
			return l.get(0);
		
		return null;
	}
	
	public void startAll(){
		for (Provider p : providers){
			// A provider that throws is logged and does not stop the remaining providers from
			// starting.
			try {
				p.start();
			} catch (Exception e) {
				com.miberen.mapapp.util.AppLog.logException(e);
			}
		}
	}
}
