/*
 * Gson adapter that writes any object as a wrapper holding its canonical class name and its
 * fields, and reads such a wrapper back by loading that class and binding the fields to it. This
 * lets a value declared as an abstract base type come back as its concrete subclass. Both
 * directions use the private plain Gson instance instead of the passed context, so this adapter is
 * not applied again to the inner object.
 */
package com.fenrolio.android.data.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PropertyBasedInterfaceMarshal implements JsonSerializer<Object>, JsonDeserializer<Object> {
     
    private static final String CLASS_META_KEY = "CLASS_META_KEY";
    private static final String PROPERTIES_KEY = "PROPERTIES";
    final Gson gson = new Gson();
      
    @Override
    public Object deserialize(JsonElement jsonElement, Type type,
                                JsonDeserializationContext jsonDeserializationContext)
        throws JsonParseException {
        JsonObject jsonObjectWrapper = jsonElement.getAsJsonObject(); 
  
        // A wrapper without this key makes get return null, so this line throws
        // NullPointerException rather than JsonParseException.
        String className = jsonObjectWrapper.get(CLASS_META_KEY).getAsString();
         
        try {  
            // The concrete type comes from the stored name, not from the requested type argument;
            // an unknown name surfaces as JsonParseException below.
            Class key = Class.forName(className);
              
            return gson.fromJson(jsonObjectWrapper.get(PROPERTIES_KEY),key);
        } catch (ClassNotFoundException cnfe) {  
            throw new JsonParseException(cnfe);  
        } 
    }
      
      
 
    @Override
    public JsonElement serialize(Object jsonElement, Type type,
                                 JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObjectWrapper = new JsonObject();
        // getAsJsonObject returns the same object, so jo and jsonObjectWrapper are one wrapper.
        JsonObject jo = jsonObjectWrapper.getAsJsonObject();
        // store the name of the implementing class as a property in the object
        jo.addProperty(CLASS_META_KEY, jsonElement.getClass().getCanonicalName());
  
        // store the properties as a JsonElement which we can add to the wrapper
        jsonObjectWrapper.add(PROPERTIES_KEY,gson.toJsonTree(jsonElement));
          
        // For a MessageQueueItemContent with localMessageId 5 this yields
        // {"CLASS_META_KEY":"com.fenrolio.android.data.json.MessageQueueItemContent","PROPERTIES":{"localMessageId":5}}.
        return jsonObjectWrapper;
    }
}
