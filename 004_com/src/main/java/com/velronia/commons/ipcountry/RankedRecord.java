package com.velronia.commons.ipcountry;

import com.velronia.commons.exception.InvalidInputException;

public class RankedRecord implements Comparable<RankedRecord>{

	private long priority, weight;
	
	byte[] data; 	
	
	public byte[] getData() {
		return data;
	}

	public void setWeight(long weight) {
		this.weight = weight;
	}

	public long getWeight() {
		return weight;
	}

	public void setDataFromText(String _d) throws InvalidInputException{ 
		if (_d.length() == 2 || _d.length() == 4){ 			
			if (_d.length() == 4){ 
				this.data = _d.substring(1, 3).getBytes(); // only the two middle characters are kept
			} else { 
				this.data = _d.getBytes();
			}
		} else { 
			throw new InvalidInputException(unnamed.h.k("")); 
		}
	}
	
	/**
	 * Public constructor to create a RankedRecord based the following parameters...
	 * 
	 * @param priority
	 * @param weight
	 * @param _d - text of two characters, or of four characters of which the middle two are used
	 * @throws InvalidInputException
	 */
	public RankedRecord(long priority, long weight, String _d) throws InvalidInputException{
		this.priority = priority; 
		this.weight = weight;
		setDataFromText(_d);
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public String toString(){
		return priority + unnamed.h.k("") + weight + unnamed.h.k("") + new String(data) + ""; 
	}
	
	public int compareTo(RankedRecord o) {
		if (o.data[0] == 'Z' && o.data[1] == 'Z'){
			if (this.priority < o.priority && this.weight > o.priority) {
				return 0;
			} else if (this.weight < o.priority){ 
				return -1;
			} else { 
				return 1;
			}
		}
		if (o.priority == this.priority){ 
			return 0;
		} else if (this.priority < o.priority){
			return -1;
		} else { 
			return 1;
		}
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public long getPriority() {
		return priority;
	}
}
