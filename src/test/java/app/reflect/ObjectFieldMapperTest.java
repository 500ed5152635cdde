/*
 * Checks that ObjectFieldMapper.toMap turns an object graph into a flat map keyed by dotted field
 * paths. Nested objects are walked, JDK values such as lists stay whole, static fields are
 * skipped, and null fields are kept. A field pointing back to an object already being walked is
 * dropped.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ObjectFieldMapperTest {
  static class Address {
    String city = "Changsha";
    int zip = 410000;
    Person owner;
  }

  static class Person {
    static final String IGNORED = "static";
    String name = "Li";
    Address address = new Address();
    { address.owner = this; }
    Object nothing = null;
    List<String> tags = new ArrayList<>(List.of("a", "b"));
  }

  @Test
  public void flattensNestedFieldsIntoDottedKeys() {
    // LinkedHashMap only makes the expected entries easy to read in order, since Map.equals
    // ignores order.
    Map<String, Object> expected = new LinkedHashMap<>();
    expected.put("name", "Li");
    expected.put("address.city", "Changsha");
    expected.put("address.zip", 410000);
    expected.put("nothing", null);
    // a JDK value is a leaf; the owner pointing back to the person is left out
    expected.put("tags", List.of("a", "b"));
    assertEquals(expected, ObjectFieldMapper.toMap(new Person()));
  }
}
