// Stand-in for the B4J runtime's Map wrapper, as JSONParser hands it to JSONGenerator.
package anywheresoftware.b4a.objects.collections;

import org.json.JSONObject;

public class Map {
	public JSONObject object;

	public Map(JSONObject object) {
		this.object = object;
	}
}
