package app.reflect;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class ObjectFieldMapperTest {
  static class Address {
    String city = "Changsha";
    int zip = 410000;
  }

  static class Person {
    static final String IGNORED = "static";
    String name = "Li";
    Address address = new Address();
    Object nothing = null;
  }

  @Test
  public void flattensNestedFieldsIntoDottedKeys() {
    Map<String, Object> expected = new LinkedHashMap<>();
    expected.put("name", "Li");
    expected.put("address.city", "Changsha");
    expected.put("address.zip", 410000);
    expected.put("nothing", null);
    assertEquals(expected, ObjectFieldMapper.toMap(new Person()));
  }
}
