/*
 * HashMap of Rows groups whose get tries the key as given, then its String.valueOf form (so get(5)
 * finds "5"), and otherwise returns a new empty Rows that is not stored in the map.
 */
package common.data;

import java.util.HashMap;

/**
 * Map类型，里面是Rows对象
 *
 */
public class RowsMap extends HashMap<String, Rows>{

	@Override
	public Rows get(Object key) {
		if(this.containsKey(key)) {
			return super.get(key);
		} if(this.containsKey(String.valueOf(key))) {
			return super.get(String.valueOf(key));
		}
		else
		{
			return new Rows();
		}		
	}

}
