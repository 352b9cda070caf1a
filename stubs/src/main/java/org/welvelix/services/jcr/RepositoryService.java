/*
 * Keeps each workspace as a tree of Item records behind dynamic proxies. Each login's Connection
 * holds back only added nodes' timestamps and ACLs until save; children, properties and mixins go
 * straight into the shared tree.
 */
package org.welvelix.services.jcr;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.Session;

import org.welvelix.services.jcr.config.RepositoryConfigurationException;
import org.welvelix.services.jcr.core.ExtendedNode;

/**
 * Stands in for the platform's repository service and its content repository: an in-memory JCR
 * whose workspaces are made on first use, each a tree of nodes shared by its sessions. The
 * repository, sessions, nodes and properties implement only the members that the add-on calls;
 * any other throws UnsupportedOperationException. Like the platform, it stamps
 * exo:lastModifiedDate on a node at its first save, keeps a session's permission changes until it
 * saves, and keeps the versions of a document.
 */
public class RepositoryService {
  private final Map<String, Item> workspaces = new ConcurrentHashMap<>();

  private final Repository repository = proxy(Repository.class, null, (method, args) -> {
    if (method.equals("login")) {
      // Any workspace name is made on first login, where JCR throws NoSuchWorkspaceException for
      // an unknown one.
      return new Connection(workspaces.computeIfAbsent((String) args[0], name -> new Item("", null, "nt:unstructured"))).session;
    }
    throw new UnsupportedOperationException(method);
  });

  public Repository getDefaultRepository() throws RepositoryConfigurationException {
    return repository;
  }

  /** Records the current content of a document's node as a new version. */
  public static void addVersion(Node node) {
    Item item = ((Handler) Proxy.getInvocationHandler(node)).item;
    Item content = item.children.get("jcr:content");
    item.versions.add(content == null ? null : (byte[]) content.properties.get("jcr:data"));
  }

  /** A line a node of the workspace, with what a user would look at. */
  public List<String> tree(String workspace) {
    List<String> lines = new ArrayList<>();
    Item root = workspaces.get(workspace);
    if (root != null) {
      root.children.values().forEach(child -> describe(child, lines));
    }
    return lines;
  }

  private static void describe(Item item, List<String> lines) {
    StringBuilder line = new StringBuilder(item.path()).append(' ').append(item.type);
    if (item.properties.containsKey("exo:title")) {
      line.append(" title=\"").append(item.properties.get("exo:title")).append('"');
    }
    Item content = item.children.get("jcr:content");
    if (content != null) {
      line.append(" mime=").append(content.properties.get("jcr:mimeType"));
      line.append(" size=").append(((byte[]) content.properties.get("jcr:data")).length);
      line.append(" versions=").append(item.versions.size());
    }
    if (item.permissions != null) {
      item.permissions.forEach((identity, rights) -> line.append(' ').append(identity).append('=').append(Arrays.toString(rights)));
    }
    lines.add(line.toString());
    item.children.values().stream().filter(child -> child != content).forEach(child -> describe(child, lines));
  }

  /** A node's state. */
  private static class Item {
    final String name;
    final Item parent;
    final String type;
    final Set<String> mixins = new HashSet<>();
    final Map<String, Object> properties = new TreeMap<>();
    final Map<String, Item> children = new TreeMap<>();
    final List<byte[]> versions = new ArrayList<>();
    Map<String, String[]> permissions;

    Item(String name, Item parent, String type) {
      this.name = name;
      this.parent = parent;
      this.type = type;
    }

    String path() {
      return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
    }

    Item child(String name) throws PathNotFoundException {
      Item child = children.get(name);
      if (child == null) {
        throw new PathNotFoundException(path() + "/" + name);
      }
      return child;
    }
  }

  /** A session on a workspace, with the nodes added and the permissions set since its last save. */
  private static class Connection {
    final List<Item> added = new ArrayList<>();
    final Map<Item, Map<String, String[]>> permissions = new HashMap<>();
    final Session session;

    Connection(Item root) {
      session = proxy(Session.class, null, (method, args) -> {
        switch (method) {
          case "getRootNode":
            return node(root);
          case "getItem":
            Item item = root;
            // Only child nodes are walked, so a path ending at a property throws
            // PathNotFoundException, where JCR's getItem returns the property.
            for (String name : ((String) args[0]).split("/")) {
              item = name.isEmpty() ? item : item.child(name);
            }
            return node(item);
          case "save":
            save();
            return null;
          case "refresh":
            // Drops only added nodes and pending permissions; properties and mixins set since the
            // last save stay, while JCR discards every pending change.
            if (!(Boolean) args[0]) {
              added.forEach(node -> node.parent.children.remove(node.name, node));
              added.clear();
              permissions.clear();
            }
            return null;
          case "logout":
            return null;
          default:
            throw new UnsupportedOperationException(method);
        }
      });
    }

    void save() {
      added.forEach(item -> item.properties.putIfAbsent("exo:lastModifiedDate", Calendar.getInstance()));
      added.clear();
      permissions.forEach((item, acl) -> item.permissions = acl);
      permissions.clear();
    }

    @SuppressWarnings("unchecked")
    Node node(Item item) {
      return proxy(ExtendedNode.class, item, (method, args) -> {
        switch (method) {
          case "getPath":
          case "toString":
            return item.path();
          case "getSession":
            return session;
          case "save":
            // Saves the whole session, while JCR's Item.save covers only changes at or below that
            // node.
            save();
            return null;
          case "hasNode":
            // Takes a plain child name only, here and in getNode and addNode, where JCR also
            // accepts a relative path.
            return item.children.containsKey(args[0]);
          case "getNode":
            return node(item.child((String) args[0]));
          case "addNode":
            Item child = new Item((String) args[0], item, (String) args[1]);
            item.children.put(child.name, child);
            added.add(child);
            return node(child);
          case "isNodeType":
            return item.type.equals(args[0]) || item.mixins.contains(args[0]);
          case "canAddMixin":
            return !item.mixins.contains(args[0]);
          case "addMixin":
            item.mixins.add((String) args[0]);
            return null;
          case "hasProperty":
            return item.properties.containsKey(args[0]);
          case "setProperty":
            // Visible to every session at once, before any save, unlike JCR's session-local
            // pending changes.
            try (InputStream in = args[1] instanceof InputStream ? (InputStream) args[1] : null) {
              item.properties.put((String) args[0], in == null ? args[1] : in.readAllBytes());
            }
            return property(item, (String) args[0]);
          case "getProperty":
            return property(item, (String) args[0]);
          case "clearACL":
            permissions.put(item, new TreeMap<>());
            return null;
          case "setPermissions":
            permissions.put(item, new TreeMap<>((Map<String, String[]>) args[0]));
            return null;
          default:
            throw new UnsupportedOperationException(method);
        }
      });
    }

    static Property property(Item item, String name) throws PathNotFoundException {
      Object value = item.properties.get(name);
      if (value == null) {
        throw new PathNotFoundException(item.path() + "/" + name);
      }
      return proxy(Property.class, item, (method, args) -> {
        switch (method) {
          case "getDate":
            return value;
          case "getString":
            return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
          default:
            throw new UnsupportedOperationException(method);
        }
      });
    }
  }

  private interface Body {
    Object call(String method, Object[] args) throws Exception;
  }

  /** Answers the calls on a proxy, and knows the node behind it. */
  private static class Handler implements InvocationHandler {
    final Item item;
    final Body body;

    Handler(Item item, Body body) {
      this.item = item;
      this.body = body;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
      return body.call(method.getName(), args);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Item item, Body body) {
    return (T) Proxy.newProxyInstance(RepositoryService.class.getClassLoader(), new Class<?>[] {type}, new Handler(item, body));
  }
}
