/*
 * Generates XPath locators for Android UI elements recorded as a JSON node tree, and builds the
 * JSON parameter objects used by recorded steps. Each lookup first mirrors the JSON tree into a
 * throwaway DOM rooted at a hierarchy element and links every DOM element to its JSON node as user
 * data. It then tries candidate expressions against that DOM and accepts one only if it matches
 * exactly the selected element. The three locator variants share one routine whose legacy and
 * stableOnly flags change quoting, which candidates are built and which fallbacks run; the others
 * are small helpers for names, secrecy and parameters.
 */
package soltenix.automation.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AndroidReplay {
  public static final String READ_TITLE = "Read the recorded list";
  private static final Pattern INDEX_PATH = Pattern.compile(
      "/hierarchy(?:/\\*\\[@index=(?:'[0-9]+'|\"[0-9]+\")\\])+");

  public static boolean isIndexPath(String xpath) {
    return xpath != null && INDEX_PATH.matcher(xpath).matches();
  }

  public static JSONObject readParameter(String name) {
    return new JSONObject().put("name", name).put("type", "ARRAY")
        .put("direction", "OUTPUT").put("description", READ_TITLE);
  }

  /**
   * org.json drops a key whose value is put as null, so a null choiceIndex leaves that key out.
   */
  public static JSONObject automaticLaunchParameters(
      String packageName, Integer choiceIndex) {
    return new JSONObject().put("packageName", packageName)
        .put("selectionHandling", "first")
        .put("timeoutMs", 12_000)
        .put("choiceIndex", choiceIndex);
  }

  private AndroidReplay() {}

  public static String locator(JSONObject target, JSONObject tree) throws Exception {
    return locator(target, tree, false, false);
  }

  public static String stableLocator(JSONObject target, JSONObject tree) throws Exception {
    return locator(target, tree, false, true);
  }

  public static String legacyLocator(JSONObject target, JSONObject tree) throws Exception {
    return locator(target, tree, true, false);
  }

  /**
   * Returns null for a truncated tree, or when the expression selects zero or several nodes.
   */
  public static JSONObject observedNode(JSONObject tree, String xpath) throws Exception {
    if (tree.optBoolean("truncated")) return null;
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("hierarchy");
    doc.appendChild(root);
    // An empty selectedRef never equals a child ref, because each ref holds at least one digit, so
    // nothing is selected here; the mirror is built in non-legacy mode, so text falls back to
    // content-desc.
    appendTree(doc, root, tree, "", "", 0, new int[] {0}, false);
    NodeList found = (NodeList) XPathFactory.newInstance().newXPath()
        .evaluate(xpath, doc, XPathConstants.NODESET);
    if (found.getLength() != 1) return null;
    return (JSONObject) found.item(0).getUserData("observedNode");
  }

  private static String locator(JSONObject target, JSONObject tree, boolean legacy,
      boolean stableOnly) throws Exception {
    // A truncated tree is refused, because a locator found unique in partial evidence might match
    // more nodes on the device.
    if (target == null || tree == null || tree.optBoolean("truncated")) return null;
    String ref = target.optString("ref");
    // The ref is a dotted path of sibling indexes starting at the top-level child indexed 0, for
    // example "0.3.1", with at most 80 further steps of up to nine digits.
    if (!ref.matches("0(\\.[0-9]{1,9}){0,80}")) return null;
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("hierarchy");
    doc.appendChild(root);
    // appendTree throws on an oversized tree or on duplicate refs, and returns null when no node
    // has this ref.
    Element selected = appendTree(doc, root, tree, "", ref, 0, new int[] {0}, legacy);
    if (selected == null) return null;
    List<String> candidates = new ArrayList<String>();
    String resourceId = selected.getAttribute("resource-id");
    String context = legacy || selected.getParentNode() != root
        ? "//*" : "/hierarchy/*";
    String idPredicate = predicate("resource-id", resourceId, legacy);
    // In stable mode the id-only candidate is held back and tried only as the last resort further
    // down.
    if (!stableOnly && !idPredicate.isEmpty()) candidates.add(context + idPredicate);
    String tag = selected.getTagName();
    JSONObject observedNode = (JSONObject) selected.getUserData("observedNode");
    String text = observedNode.optString("text");
    String contentDescription = selected.getAttribute("content-desc");
    // Password targets get no text or description candidates; stable mode also drops them for
    // editable or EditText nodes, whose text changes as the user types.
    boolean requestedSemantic = !target.optBoolean("password");
    boolean semantic = requestedSemantic && (!stableOnly
        || (!observedNode.optBoolean("editable")
            && !observedNode.optString("className").endsWith("EditText")));
    // The raw observed text is used here, not the element's text attribute, which may hold the
    // content description.
    String textPredicate = predicate("text", text, legacy);
    String descriptionPredicate = predicate("content-desc", contentDescription, legacy);
    // Legacy mode uses only one semantic predicate, preferring text over description, and none
    // for password targets.
    String semanticPredicate = !requestedSemantic ? ""
        : textPredicate.isEmpty() ? descriptionPredicate : textPredicate;
    if (legacy) {
      if (!semanticPredicate.isEmpty()) candidates.add("//" + tag + semanticPredicate);
    } else if (semantic) {
      // Text candidates come before description ones, and for each the order is id plus label,
      // label alone, then tag plus label for elements below the top level.
      for (String predicate : List.of(textPredicate, descriptionPredicate)) {
        if (predicate.isEmpty()) continue;
        if (!idPredicate.isEmpty()) candidates.add(context + idPredicate + predicate);
        candidates.add(context + predicate);
        if (selected.getParentNode() != root) candidates.add("//" + tag + predicate);
      }
    }
    // Scope the target under every ancestor that carries a resource id.
    for (Element parent = (Element) selected.getParentNode(); parent != root;
        parent = (Element) parent.getParentNode()) {
      String parentId = parent.getAttribute("resource-id");
      String parentPredicate = predicate("resource-id", parentId, legacy);
      if (parentPredicate.isEmpty()) continue;
      // The absolute context applies only when the ancestor is itself top-level; legacy mode
      // always searches anywhere.
      String parentContext = !legacy && parent.getParentNode() == root
          ? "/hierarchy/*" : "//*";
      String base = parentContext + parentPredicate + "//" + tag;
      // Legacy mode stops at the nearest ancestor with an id and adds one candidate, which is just
      // the bare base when semanticPredicate is empty.
      if (legacy) { candidates.add(base + semanticPredicate); break; }
      if (semantic) {
        if (!textPredicate.isEmpty()) candidates.add(base + textPredicate);
        if (!descriptionPredicate.isEmpty())
          candidates.add(base + descriptionPredicate);
      }
      // Outside stable mode, the ancestor id and tag alone are also tried.
      if (!stableOnly) candidates.add(base);
    }
    StringBuilder ordinal = new StringBuilder("/hierarchy");
    for (String part : ref.split("\\.")) {
      ordinal.append("/*[@index='").append(part).append("']");
    }
    JSONArray bounds = target.optJSONArray("bounds");
    if (bounds == null || bounds.length() != 4) return null;
    // Bounds [0,10,100,50] become "[0,10][100,50]", the string format stored in the bounds
    // attribute.
    String expectedBounds = "[" + bounds.getInt(0) + "," + bounds.getInt(1)
        + "][" + bounds.getInt(2) + "," + bounds.getInt(3) + "]";
    // All five recorded properties must equal the mirrored node before any candidate is tried;
    // otherwise the ref points at a different node and null is returned.
    if (!expectedBounds.equals(selected.getAttribute("bounds"))
        || !target.optString("className").equals(selected.getAttribute("class"))
        || !target.optString("resourceId").equals(resourceId)
        || !target.optString("text").equals(text)
        || !target.optString("contentDescription").equals(contentDescription)) {
      return null;
    }
    XPath xpath = XPathFactory.newInstance().newXPath();
    for (String candidate : candidates) {
      NodeList matches = (NodeList) xpath.evaluate(candidate, doc,
          XPathConstants.NODESET);
      // Candidates are tried in the order built above and the first unique hit on the selected
      // element wins.
      if (matches.getLength() == 1 && matches.item(0) == selected
          && (legacy || selected.getParentNode() != root
              || candidate.startsWith("/hierarchy"))) return candidate;
    }
    // When no direct candidate is unique, labels inside the element are tried, followed in stable
    // mode by a clickable-parent walk and a pair of child labels.
    if (!legacy && semantic) {
      String anchored = descendantLocator(selected, "", "", selected, doc, xpath,
          new HashSet<String>(), !stableOnly);
      if (anchored != null) return anchored;
      if (stableOnly && observedNode.optBoolean("clickable")) {
        anchored = descendantLocator(selected, "", "/parent::*[@clickable='true']",
            selected, doc, xpath, new HashSet<String>(), false);
        if (anchored != null) return anchored;
        anchored = labelPairLocator(selected, doc, xpath);
        if (anchored != null) return anchored;
      }
    }
    if (stableOnly) {
      // Stable mode never falls back to the ordinal path, only to a unique resource id.
      if (idPredicate.isEmpty()) return null;
      NodeList matches = (NodeList) xpath.evaluate(context + idPredicate, doc,
          XPathConstants.NODESET);
      return matches.getLength() == 1 && matches.item(0) == selected
          ? context + idPredicate : null;
    }
    // Last resort outside stable mode is the index path, still checked to hit exactly the selected
    // element.
    NodeList matches = (NodeList) xpath.evaluate(ordinal.toString(), doc,
        XPathConstants.NODESET);
    return matches.getLength() == 1 && matches.item(0) == selected
        ? ordinal.toString() : null;
  }

  // Finds a uniquely labelled descendant and walks back up to the selected element.
  private static String descendantLocator(Element parent, String prefix,
      String suffix, Element selected, Document doc, XPath xpath, Set<String> checked,
      boolean includeResourceIdOnly) throws Exception {
    // All direct children are tried before the recursion below, so labels nearer to the selected
    // element are preferred.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      Element child = (Element) node;
      JSONObject observedNode = (JSONObject) child.getUserData("observedNode");
      // Password and editable nodes are skipped here as labels and again below as subtrees to
      // search.
      if (observedNode.optBoolean("password") || observedNode.optBoolean("editable")) {
        continue;
      }
      String id = predicate("resource-id", child.getAttribute("resource-id"), false);
      String text = predicate("text", observedNode.optString("text"), false);
      String description = predicate("content-desc", child.getAttribute("content-desc"),
          false);
      // Predicates are tried from most to least specific: id with text, id with description, text,
      // description, and id alone only when allowed.
      List<String> descendantPredicates = List.of(
          text.isEmpty() ? "" : id + text,
          description.isEmpty() ? "" : id + description,
          text, description, includeResourceIdOnly ? id : "");
      for (String predicate : descendantPredicates) {
        if (predicate.isEmpty()) continue;
        // Elements named "node" did not get their tag from the class name, so any tag is matched
        // instead.
        String descendantTag = "node".equals(child.getTagName()) ? "*" : child.getTagName();
        String descendant = "//" + descendantTag + predicate;
        // With no suffix, a child label gives "//TextView[@text='OK']/.." and a grandchild adds
        // one more "/..". With the clickable suffix, it gives
        // "//TextView[@text='OK']/parent::*[@clickable='true']" instead.
        String candidate = descendant + (suffix.isEmpty() ? "/.." + prefix : prefix + suffix);
        // The checked set is shared through the whole recursion, so each expression is evaluated
        // at most once.
        if (!checked.add(candidate)) continue;
        // The label may repeat in the tree here; it is accepted only if exactly one copy has a
        // single clickable ancestor along this walk and that ancestor is the selected element.
        if (!suffix.isEmpty()) {
          NodeList labels = (NodeList) xpath.evaluate(descendant, doc,
              XPathConstants.NODESET);
          int labelCandidates = 0;
          for (int itemIndex = 0; itemIndex < labels.getLength(); itemIndex++) {
            NodeList ancestor = (NodeList) xpath.evaluate(
                "." + prefix + suffix, labels.item(itemIndex), XPathConstants.NODESET);
            if (ancestor.getLength() == 1) {
              labelCandidates++;
              if (labelCandidates > 1 || ancestor.item(0) != selected) break;
            }
          }
          NodeList matches = (NodeList) xpath.evaluate(candidate, doc,
              XPathConstants.NODESET);
          if (labelCandidates == 1 && matches.getLength() == 1
              && matches.item(0) == selected) return candidate;
          continue;
        }
        // Without a suffix the label must be unique and hit this child, so climbing the fixed
        // number of levels reaches the selected element.
        NodeList matches = (NodeList) xpath.evaluate(descendant, doc,
            XPathConstants.NODESET);
        if (matches.getLength() == 1 && matches.item(0) == child) return candidate;
      }
    }
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      JSONObject observedNode = (JSONObject) node.getUserData("observedNode");
      if (observedNode.optBoolean("password") || observedNode.optBoolean("editable")) {
        continue;
      }
      String found = descendantLocator((Element) node, "/.." + prefix, suffix, selected,
          doc, xpath, checked, includeResourceIdOnly);
      if (found != null) return found;
    }
    return null;
  }

  // Identifies the selected element by two of its text-labelled children.
  private static String labelPairLocator(Element selected, Document doc, XPath xpath)
      throws Exception {
    List<String> labels = new ArrayList<String>();
    for (Node node = selected.getFirstChild(); node != null; node = node.getNextSibling()) {
      Element child = (Element) node;
      JSONObject observedNode = (JSONObject) child.getUserData("observedNode");
      if (observedNode.optBoolean("password") || observedNode.optBoolean("editable")) {
        continue;
      }
      String text = predicate("text", observedNode.optString("text"), false);
      if (!text.isEmpty()) {
        String childTag = "node".equals(child.getTagName()) ? "*" : child.getTagName();
        labels.add(childTag
            + predicate("resource-id", child.getAttribute("resource-id"), false) + text);
      }
    }
    // Each pair of children is tried in order and gives an expression such as
    // "//TextView[@text='Name']/../TextView[@text='Email']/..", the parent that holds both labels.
    for (int first = 0; first < labels.size(); first++) {
      for (int second = first + 1; second < labels.size(); second++) {
        String candidate = "//" + labels.get(first) + "/../"
            + labels.get(second) + "/..";
        NodeList matches = (NodeList) xpath.evaluate(candidate, doc,
            XPathConstants.NODESET);
        if (matches.getLength() == 1 && matches.item(0) == selected) return candidate;
      }
    }
    return null;
  }

  // Builds an attribute predicate, or "" when the value cannot be quoted safely.
  private static String predicate(String name, String value, boolean legacy) {
    // Values that are empty or longer than 200 characters give no predicate; so does "${" outside
    // legacy mode.
    if (value.isEmpty() || value.length() > 200
        || (!legacy && value.contains("${"))) return "";
    // For example "it's" has no room in single quotes, so it becomes [@text="it's"]; legacy mode
    // gives "" for it instead.
    if (value.indexOf('\'') < 0) return "[@" + name + "='" + value + "']";
    if (legacy || value.indexOf('"') >= 0) return "";
    return "[@" + name + "=\"" + value + "\"]";
  }

  // Mirrors the JSON tree as DOM elements and returns the element at selectedRef.
  private static Element appendTree(Document doc, Element parent, JSONObject node,
      String ref, String selectedRef, int depth, int[] count, boolean legacy) {
    // The count array is shared through the recursion, so the cap of 30,000 covers the whole tree
    // and the depth cap is 100.
    if (depth > 100 || ++count[0] > 30_000) throw new IllegalArgumentException(
        "Android evidence tree is too large");
    JSONArray children = node.optJSONArray("children");
    Element selected = null;
    for (int i = 0; children != null && i < children.length(); i++) {
      JSONObject child = children.getJSONObject(i);
      String className = child.optString("className");
      // "android.widget.TextView" gives "TextView", a name with no dot is used whole, and anything
      // not valid as a tag becomes "node".
      String tag = className.substring(className.lastIndexOf('.') + 1);
      Element element = doc.createElement(
          tag.matches("[A-Za-z_][A-Za-z0-9_-]*") ? tag : "node");
      // The recorded index is preferred over the position in the array, so refs follow the
      // device's own numbering.
      String childIndex = Integer.toString(child.optInt("index", i));
      String childRef = ref.isEmpty() ? childIndex : ref + "." + childIndex;
      element.setAttribute("index", childIndex);
      element.setAttribute("resource-id", child.optString("resourceId"));
      element.setAttribute("class", className);
      String text = child.optString("text");
      String contentDescription = child.optString("contentDesc");
      // Legacy mode keeps the raw text; otherwise an empty text takes the content description.
      element.setAttribute("text", legacy ? text
          : text.isEmpty() ? contentDescription : text);
      element.setAttribute("content-desc", contentDescription);
      element.setAttribute("bounds", child.optString("bounds"));
      element.setAttribute("clickable", String.valueOf(child.optBoolean("clickable")));
      // The link lets later steps read observed fields such as editable or password that are not
      // copied into DOM attributes.
      element.setUserData("observedNode", child, null);
      parent.appendChild(element);
      Element found = appendTree(doc, element, child, childRef, selectedRef, depth + 1,
          count, legacy);
      if (selectedRef.equals(childRef)) found = element;
      if (found != null) {
        // Two siblings that report the same index give the same ref, so the ref cannot pick one
        // node.
        if (selected != null) {
          throw new IllegalArgumentException("Android evidence has an ambiguous node reference");
        }
        selected = found;
      }
    }
    return selected;
  }

  /**
   * Adds the name to used, numbering from 2 on a clash: with "Tap" and "Tap2" already taken, it
   * returns and reserves "Tap3".
   */
  public static String reserveName(String name, Set<String> used) {
    String candidate = name;
    for (int suffix = 2; !used.add(candidate); suffix++) candidate = name + suffix;
    return candidate;
  }

  /**
   * Input is secret if the request is marked sensitive or the target is a password field.
   */
  public static boolean secret(JSONObject request, JSONObject target) {
    return request.optBoolean("sensitive") || target.optBoolean("password");
  }

  public static String inputLabel(JSONObject target) {
    String labeled = target.optString("inputLabel").trim();
    return labeled.isEmpty() ? "Text to enter" : labeled;
  }

  public static JSONObject textParameter(
      String name, String description, boolean secret, String defaultValue) {
    // A null value removes the key in org.json, so sensitive appears only for secret input and
    // defaultValue only for non-secret input.
    return new JSONObject().put("name", name).put("type", "STRING")
        .put("direction", "INPUT").put("description", description)
        .put("required", true).put("sensitive", secret ? Boolean.TRUE : null)
        .put("defaultValue", secret ? null : defaultValue);
  }

}
