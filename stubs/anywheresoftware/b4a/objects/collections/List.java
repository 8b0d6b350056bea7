// Stand-in for the B4J runtime's List wrapper, as JSONParser hands it to JSONGenerator.
package anywheresoftware.b4a.objects.collections;

import org.json.JSONArray;

public class List {
	public JSONArray array;

	public List(JSONArray array) {
		this.array = array;
	}
}
