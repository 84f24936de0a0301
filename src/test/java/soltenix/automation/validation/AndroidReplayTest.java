/*
 * Checks AndroidReplay by building small UI trees as JSON and turning dotted refs into
 * recorder-style targets. The tests then assert the XPath each locator mode returns, the node a
 * locator selects back, and the JSON step parameters. Most tests share the SCREEN tree, whose
 * single FrameLayout is ref "0". Edge-case tests build their own trees. A ref such as "0.3.0" is a
 * path of child indexes taken from the root's children.
 */
package soltenix.automation.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AndroidReplayTest {
  /**
   * Two Buttons at 0.1 and 0.2 share an id. The Wifi rows at 0.6 and 0.7 differ only in clickable.
   * 0.8 is a TextView flagged editable.
   */
  private static final JSONObject SCREEN = tree(node("FrameLayout", "", "",
      node("Button", "app:id/ok", "OK"),
      node("Button", "app:id/item", "A"),
      node("Button", "app:id/item", "B"),
      node("LinearLayout", "app:id/list", "", node("ImageView", "", "")),
      node("LinearLayout", "", "", node("TextView", "", "Settings")),
      node("EditText", "app:id/name", "Bob"),
      node("LinearLayout", "", "", node("TextView", "", "Wifi")).put("clickable", true),
      node("LinearLayout", "", "", node("TextView", "", "Wifi")),
      node("TextView", "app:id/query", "Find").put("editable", true)));

  // Every node gets the same bounds, so a target differs from its node only where a test says so.
  private static JSONObject node(String tag, String resourceId, String text,
      JSONObject... children) {
    // The tag is prefixed, so "Button" becomes "android.widget.Button". With no children given,
    // children is an empty list.
    return new JSONObject().put("className", "android.widget." + tag)
        .put("resourceId", resourceId).put("text", text).put("bounds", "[0,0][100,50]")
        .put("children", Arrays.asList(children));
  }

  /**
   * The root carries only children, so top-level nodes get refs "0", "1" and so on.
   */
  private static JSONObject tree(JSONObject... topLevel) {
    return new JSONObject().put("children", Arrays.asList(topLevel));
  }

  // The target that a recorder would send for the node at this ref.
  private static JSONObject target(JSONObject tree, String ref) {
    // Ref "0.3.0" becomes the JSON pointer "/children/0/children/3/children/0".
    JSONObject node = (JSONObject) tree.query("/children/" + ref.replace(".", "/children/"));
    // contentDesc on the node maps to contentDescription on the target, and optString yields ""
    // where a key is absent. The bounds array [0,0,100,50] mirrors the node's "[0,0][100,50]"
    // string.
    return new JSONObject().put("ref", ref).put("className", node.getString("className"))
        .put("resourceId", node.optString("resourceId")).put("text", node.optString("text"))
        .put("contentDescription", node.optString("contentDesc"))
        .put("bounds", new JSONArray(List.of(0, 0, 100, 50)));
  }

  /**
   * Parsing a copy keeps the shared SCREEN and target objects unchanged. With a null value, put
   * removes the key instead.
   */
  private static JSONObject with(JSONObject object, String key, Object value) {
    return new JSONObject(object.toString()).put(key, value);
  }

  private static String locator(JSONObject tree, String ref) throws Exception {
    return AndroidReplay.locator(target(tree, ref), tree);
  }

  @Test
  void locatorPrefersIdThenIdWithLabelThenAncestorIdThenLabelsInsideThenOrdinalPath()
      throws Exception {
    // The id app:id/ok is unique, so it alone suffices.
    assertEquals("//*[@resource-id='app:id/ok']", locator(SCREEN, "0.0"));
    // app:id/item is shared by 0.1 and 0.2, so text A is added.
    assertEquals("//*[@resource-id='app:id/item'][@text='A']", locator(SCREEN, "0.1"));
    // The ImageView has no id or text, so it is found inside its parent's id.
    assertEquals("//*[@resource-id='app:id/list']//ImageView", locator(SCREEN, "0.3.0"));
    // The row has no label of its own, so it is reached from its child's text and a parent step.
    assertEquals("//TextView[@text='Settings']/..", locator(SCREEN, "0.4"));
    // Both rows hold a Wifi child, so no label is unique and the positional path is used.
    assertEquals("/hierarchy/*[@index='0']/*[@index='6']", locator(SCREEN, "0.6"));
  }

  @Test
  void stableLocatorPairsIdWithLabelSkipsEditableTextAndWalksToClickableParent()
      throws Exception {
    // This mode adds the text even though the id is already unique.
    assertEquals("//*[@resource-id='app:id/ok'][@text='OK']",
        AndroidReplay.stableLocator(target(SCREEN, "0.0"), SCREEN));
    // The EditText's text is user input, so only the id remains.
    assertEquals("//*[@resource-id='app:id/name']",
        AndroidReplay.stableLocator(target(SCREEN, "0.5"), SCREEN));
    // The editable flag drops the text on a TextView too.
    assertEquals("//*[@resource-id='app:id/query']",
        AndroidReplay.stableLocator(target(SCREEN, "0.8"), SCREEN));
    // Only row 0.6 is clickable, which tells the two Wifi rows apart.
    assertEquals("//TextView[@text='Wifi']/parent::*[@clickable='true']",
        AndroidReplay.stableLocator(target(SCREEN, "0.6"), SCREEN));
  }

  @Test
  void legacyLocatorUsesRawTextOnePredicateAndSearchesAnywhere() throws Exception {
    JSONObject tree = tree(node("FrameLayout", "app:id/root", "",
        node("ImageButton", "", "Back"),
        node("ImageButton", "", "").put("contentDesc", "Back"),
        node("TextView", "", "${user}"),
        node("TextView", "", "it's")));
    assertEquals("//*[@resource-id='app:id/root']",
        AndroidReplay.legacyLocator(target(tree, "0"), tree));
    assertEquals("//ImageButton[@text='Back']",
        AndroidReplay.legacyLocator(target(tree, "0.0"), tree));
    assertEquals("//ImageButton[@content-desc='Back']",
        AndroidReplay.legacyLocator(target(tree, "0.1"), tree));
    // The placeholder text is kept as is, whereas locator drops it and returns a positional path.
    assertEquals("//TextView[@text='${user}']",
        AndroidReplay.legacyLocator(target(tree, "0.2"), tree));
    // The apostrophe gives a positional path here, while locator double-quotes it.
    assertEquals("/hierarchy/*[@index='0']/*[@index='3']",
        AndroidReplay.legacyLocator(target(tree, "0.3"), tree));
  }

  @Test
  void observedNodeGivesBackTheNodeALocatorSelects() throws Exception {
    // assertSame requires the very object inside the tree, not an equal copy.
    assertSame(SCREEN.query("/children/0/children/4"),
        AndroidReplay.observedNode(SCREEN, locator(SCREEN, "0.4")));
  }

  @Test
  void observedNodeGivesNullForNoneOrSeveralMatchesAndForATruncatedTree() throws Exception {
    assertNull(AndroidReplay.observedNode(SCREEN, "//*[@text='Missing']"));
    // Three Buttons match, which counts as ambiguous.
    assertNull(AndroidReplay.observedNode(SCREEN, "//Button"));
    // A tree marked truncated yields null even for a unique id.
    assertNull(AndroidReplay.observedNode(with(SCREEN, "truncated", true),
        "//*[@resource-id='app:id/ok']"));
  }

  @Test
  void isIndexPathAcceptsOnlyOrdinalPaths() {
    // Both quote styles and multi-digit indexes are accepted.
    assertTrue(AndroidReplay.isIndexPath("/hierarchy/*[@index='0']/*[@index=\"12\"]"));
    // A path not anchored at /hierarchy is rejected.
    assertFalse(AndroidReplay.isIndexPath("//*[@index='0']"));
    assertFalse(AndroidReplay.isIndexPath(null));
  }

  @Test
  void stepParametersLeaveOutNullValues() {
    // similar ignores key order. Only these four keys may appear.
    assertTrue(new JSONObject().put("name", "Read").put("type", "ARRAY")
        .put("direction", "OUTPUT").put("description", AndroidReplay.READ_TITLE)
        .similar(AndroidReplay.readParameter("Read")));
    assertEquals(2, AndroidReplay.automaticLaunchParameters("com.example", 2)
        .getInt("choiceIndex"));
    assertFalse(AndroidReplay.automaticLaunchParameters("com.example", null)
        .has("choiceIndex"));
    // A sensitive value gets no defaultValue, and the plain case omits sensitive rather than
    // setting it false.
    JSONObject secret = AndroidReplay.textParameter("Pin", "PIN", true, "1234");
    assertTrue(secret.getBoolean("sensitive"));
    assertFalse(secret.has("defaultValue"));
    JSONObject plain = AndroidReplay.textParameter("Name", "Name", false, "Bob");
    assertEquals("Bob", plain.getString("defaultValue"));
    assertFalse(plain.has("sensitive"));
  }

  @Test
  void inputIsSecretForSensitiveRequestsOrPasswordTargetsAndLabelIsTrimmed() {
    JSONObject field = new JSONObject();
    assertTrue(AndroidReplay.secret(new JSONObject().put("sensitive", true), field));
    assertTrue(AndroidReplay.secret(new JSONObject(), with(field, "password", true)));
    assertFalse(AndroidReplay.secret(new JSONObject(), field));
    assertEquals("Email", AndroidReplay.inputLabel(with(field, "inputLabel", " Email ")));
    // Without an inputLabel, the default label is used.
    assertEquals("Text to enter", AndroidReplay.inputLabel(field));
  }

  @Test
  void reserveNameNumbersFromTwoOnAClash() {
    Set<String> used = new HashSet<String>(List.of("Tap", "Tap2"));
    // Tap and Tap2 are taken, so numbering moves on to Tap3. Read is free and kept as is.
    assertEquals("Tap3", AndroidReplay.reserveName("Tap", used));
    assertEquals("Read", AndroidReplay.reserveName("Read", used));
    // Each returned name is added to the set.
    assertEquals(Set.of("Tap", "Tap2", "Tap3", "Read"), used);
  }

  @Test
  void locatorGivesNullWhenTheTargetDoesNotMatchTheTree() throws Exception {
    JSONObject target = target(SCREEN, "0.0");
    assertNull(AndroidReplay.locator(null, SCREEN));
    assertNull(AndroidReplay.locator(target, null));
    assertNull(AndroidReplay.locator(target, with(SCREEN, "truncated", true)));
    // Variants, in order: a second top-level node that does not exist; an empty ref segment; child
    // 9 of a node with children 0 to 8; bounds removed; three bounds; then class, id, text and
    // description mismatches; and a bottom edge of 51 instead of 50.
    for (JSONObject wrong : List.of(with(target, "ref", "1"), with(target, "ref", "0..1"),
        with(target, "ref", "0.9"), with(target, "bounds", null),
        with(target, "bounds", new JSONArray(List.of(0, 0, 100))),
        with(target, "className", "android.widget.TextView"),
        with(target, "resourceId", "app:id/cancel"), with(target, "text", "Cancel"),
        with(target, "contentDescription", "OK"),
        with(target, "bounds", new JSONArray(List.of(0, 0, 100, 51))))) {
      // The message names the variant that failed to give null.
      assertNull(AndroidReplay.locator(wrong, SCREEN), wrong.toString());
    }
  }

  @Test
  void locatorRejectsOversizedTreesAndSiblingsSharingAnIndex() {
    JSONObject deep = node("FrameLayout", "", "");
    // The deep tree nests 101 FrameLayouts.
    for (int level = 0; level < 100; level++) deep = node("FrameLayout", "", "", deep);
    JSONObject deepTree = tree(deep);
    // The wide tree has 30,001 siblings, all the same instance.
    JSONObject[] wide = new JSONObject[30_001];
    Arrays.fill(wide, node("View", "", ""));
    JSONObject wideTree = tree(wide);
    JSONObject twins = tree(node("FrameLayout", "", "",
        node("Button", "", "A").put("index", 1), node("Button", "", "B").put("index", 1)));
    assertThrows(IllegalArgumentException.class, () -> locator(deepTree, "0"));
    assertThrows(IllegalArgumentException.class, () -> locator(wideTree, "0"));
    assertThrows(IllegalArgumentException.class, () -> locator(twins, "0.1"));
  }

  @Test
  void passwordTargetGetsNoTextOrDescriptionCandidate() throws Exception {
    JSONObject tree = tree(node("FrameLayout", "", "",
        node("TextView", "", "Pin").put("contentDesc", "Pin code")));
    assertEquals("//*[@text='Pin']", locator(tree, "0.0"));
    // Marked password, the node's text and description are skipped, leaving the positional path.
    assertEquals("/hierarchy/*[@index='0']/*[@index='0']",
        AndroidReplay.locator(target(tree, "0.0").put("password", true), tree));
    assertEquals("/hierarchy/*[@index='0']/*[@index='0']",
        AndroidReplay.legacyLocator(target(tree, "0.0").put("password", true), tree));
  }

  @Test
  void topLevelElementIsFoundOnlyUnderHierarchy() throws Exception {
    JSONObject tree = tree(node("FrameLayout", "", "Home", node("TextView", "", "Home")));
    // Both the FrameLayout and its child read Home, so the /hierarchy anchor pins the match to the
    // top level.
    assertEquals("/hierarchy/*[@text='Home']", locator(tree, "0"));
    // Only the child is a TextView, so the class makes it unique.
    assertEquals("//TextView[@text='Home']", locator(tree, "0.0"));
  }

  @Test
  void apostropheIsDoubleQuotedWhileLongOrPlaceholderValuesGiveNoPredicate()
      throws Exception {
    JSONObject tree = tree(node("FrameLayout", "", "",
        node("TextView", "", "it's"), node("TextView", "", "x".repeat(201)),
        node("TextView", "", "${user}")));
    assertEquals("//*[@text=\"it's\"]", locator(tree, "0.0"));
    // 201 characters is too long to yield a predicate.
    assertEquals("/hierarchy/*[@index='0']/*[@index='1']", locator(tree, "0.1"));
    assertEquals("/hierarchy/*[@index='0']/*[@index='2']", locator(tree, "0.2"));
  }

  @Test
  void onlyTheDefaultModeFallsBackToTheOrdinalPath() throws Exception {
    JSONObject tree = tree(node("FrameLayout", "", "",
        node("TextView", "", "Same"), node("TextView", "", "Same")));
    // Two identical Same texts leave stableLocator with nothing unique to match.
    assertNull(AndroidReplay.stableLocator(target(tree, "0.1"), tree));
    assertEquals("/hierarchy/*[@index='0']/*[@index='1']", locator(tree, "0.1"));
  }
}
