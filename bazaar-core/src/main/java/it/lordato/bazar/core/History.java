/*
 * Records the bazars the device has met, each entry holding a bazar's name, its apps, its location
 * and the time the entry was made. updateHistory takes a snapshot of the current bazar from one of
 * two sources and appends it unless an equal entry is already listed. Equality looks only at the
 * name and the apps, so meeting the same bazar again with the same apps adds nothing.
 */
package it.lordato.bazar.core;

import android.location.Location;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * History of the bazars. 
 *
 */
public class History  {
	
	private ArrayList<HistoryEntry> history=new ArrayList<HistoryEntry>();
	
	public void flush(){
		history.clear();
	}
	public boolean updateHistory(int spotType){
		Bazar actualBazar;
		// A spotType of 0 reads the hot spot bazar; any other value, such as 1, reads the location
		// based one.
		if(spotType==0)
			actualBazar=BazarHotSpot.getBazar();
		else
			actualBazar=BazarLocationBased.getBazar();
		BazarApp[]arr=new BazarApp[actualBazar.getAllApps().size()];
		HistoryEntry entry = new HistoryEntry(actualBazar.getBazarName(), actualBazar.getAllApps().values().toArray(arr), actualBazar.getLocation());
		// contains relies on HistoryEntry.equals, so time and location are ignored; the method
		// returns true only when an entry was added.
		if(!history.contains(entry)){
			history.add(entry);
			return true;
		}
		else{
			return false;
		}
	}
	
	public class HistoryEntry{

		private String hotSpotName;
		private BazarApp[] apps;
		private long time;
		private Location location;
		
		public HistoryEntry(String hotSpotName, BazarApp[] apps, Location location){
			this.hotSpotName=hotSpotName;
			this.apps=apps;
			this.location=location;
			this.time=System.currentTimeMillis();
		}
		public String getHotSpotName(){
			return hotSpotName;
		}
		public BazarApp[] getApps(){
			return apps;
		}
		public long getTime(){
			return time;
		}
		public Location getLocation(){
			return location;
		}

		@Override
		public String toString(){
			Date t = new Date(time);
			return hotSpotName+" "+DateFormat.getDateInstance().format(t);
		}

		@Override
		public boolean equals(Object arg0) {
			if(this==arg0)
				return true;
			if(arg0==null)
				return false;
			if(arg0 instanceof HistoryEntry){
				HistoryEntry he = (HistoryEntry)arg0;
				return  Arrays.equals(he.getApps(),this.getApps()) && he.getHotSpotName().equals(this.hotSpotName);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return hotSpotName.hashCode()+Arrays.deepHashCode( this.getApps());
		}
		
		
	}
	
	public ArrayList<HistoryEntry> getHistory(){
		return history;
	}
}
