/*
 * Mirrors a directory tree from the local disk into the JCR "collaboration" workspace and applies
 * folder permissions read from a semicolon-separated index file. importFromDisk drives each run:
 * it reloads the index, opens a session, then resolves or builds the target folder path. It counts
 * the source entries and walks the tree depth-first through fillDirectory, which passes each entry
 * to the folder or file create-or-update method. Folders get their ACL rebuilt from the index on
 * every run, while existing files are rewritten only when the disk copy is newer. A Result object
 * is passed through every step to carry progress counters and error lists, which are logged once
 * the walk ends.
 */
package org.welvelix.copyfolder.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.cms.documents.AutoVersionService;
import org.welvelix.services.cms.impl.Utils;
import org.welvelix.services.cms.mimetype.DMSMimeTypeResolver;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.config.RepositoryConfigurationException;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.util.Text;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.ConversationState;

public class CopyFolderService {
  private static final Log            LOG                 = ExoLogger.getLogger(CopyFolderService.class);

  private static final String         SOURCE_FOLDER_PARAM = "sourceFolder";

  private static final String         TARGET_FOLDER_PARAM = "targetFolder";

  private static final String         INDEX_PATH_PARAM    = "index";

  /**
   * Header row of the index file; a line equal to it is skipped rather than parsed as a
   * permission.
   */
  private static final String         INITIAL_LINE = "Folder;Group;Rights";

  /**
   * JCR path, inside the collaboration workspace, under which the source tree is mirrored; created
   * segment by segment when absent.
   */
  private String                      targetFolder;

  /**
   * Root directory on disk; its string length is also used to derive the index key of every
   * folder.
   */
  private String                      sourceFolder;

  /**
   * Location of the permission index; when the file does not exist the map stays empty and no
   * folder gets its ACL changed.
   */
  private String                      indexPath;

  /**
   * Maps a folder key to its permissions in index line order; replaced at each readIndex call.
   */
  private Map<String, List<Permission>> permissionsIndex = new HashMap<>();

  private RepositoryService           repositoryService;

  private OrganizationService         organizationService;

  private AutoVersionService autoVersionService;

  /**
   * A missing value param leaves its field null; a null or empty source or target makes
   * importFromDisk throw instead of running.
   */
  public CopyFolderService(InitParams initParams,
                           RepositoryService repositoryService,
                           OrganizationService organizationService,
                           AutoVersionService autoVersionService) {
    if (initParams != null) {
      if (initParams.getValueParam(SOURCE_FOLDER_PARAM) != null) {
        sourceFolder = initParams.getValueParam(SOURCE_FOLDER_PARAM).getValue();
      }
      if (initParams.getValueParam(TARGET_FOLDER_PARAM) != null) {
        targetFolder = initParams.getValueParam(TARGET_FOLDER_PARAM).getValue();
      }
      if (initParams.getValueParam(INDEX_PATH_PARAM) != null) {
        indexPath = initParams.getValueParam(INDEX_PATH_PARAM).getValue();
      }
    }
    this.repositoryService = repositoryService;
    this.organizationService = organizationService;
    this.autoVersionService = autoVersionService;
  }

  private void readIndex(String indexPath) {
    LOG.debug("Start Read index");
    // A fresh map per run, so lines removed from the file no longer apply.
    permissionsIndex = new HashMap<>();
    long startTime = System.currentTimeMillis();
    Path file = Path.of(indexPath);
    if (Files.exists(file)) {
      try (Stream<String> lines = Files.lines(file)) {
        lines.forEach(line -> {
          if (!line.equals(INITIAL_LINE) && !line.equals("")) {
            // split drops trailing empty strings, so a line such as "/a;Sales;" yields two columns
            // and is rejected here.
            String[] splitted = line.split(";");
            if (splitted.length != 3) {
              LOG.error("Line {} have not the correct column number.", line);
            } else {
              String folder = splitted[0];
              String group = splitted[1];
              String permission = splitted[2];
              try {
                // The right column is case-insensitive: "read" and "Write" parse, while any other
                // word throws IllegalArgumentException and only this line is skipped.
                Permission perm = new Permission(group, AccessRight.valueOf(permission.toUpperCase()));
                LOG.debug("Add permission={} on folder={} in index", perm, folder);
                // Several lines for one folder accumulate into one list, keeping file order.
                if (permissionsIndex.containsKey(folder)) {
                  permissionsIndex.get(folder).add(perm);
                } else {
                  List<Permission> perms = new ArrayList<>();
                  perms.add(perm);
                  permissionsIndex.put(folder, perms);
                }
              } catch (IllegalArgumentException e) {
                LOG.error("Line {} contains a non valid permission : {}", line, permission);
              }

            }
          }
        });
      } catch (IOException e) {
        LOG.error("Unable to read index file {}", indexPath);
      }
    }
    LOG.debug("PermissionsIndex : {}, build in {} ms", permissionsIndex.toString(), (System.currentTimeMillis() - startTime));
  }
  
  /**
   * A RuntimeException from resolving the target folder propagates out after the finally block has
   * logged out and ended the request, so the summary lines below are not logged in that case.
   */
  public void importFromDisk() throws RuntimeException {
    if (targetFolder != null && sourceFolder != null && !sourceFolder.isEmpty() && !targetFolder.isEmpty()) {
      long startTime = System.currentTimeMillis();
      LOG.info("Launch importFromDisk, from {} to {}", sourceFolder, targetFolder);
      Result result = new Result();
      // The index is loaded before any repository work, so updatePermissions sees this run's file.
      readIndex(indexPath);
      Session session = null;
      try {
        // The request lifecycle wraps all repository work and is ended in the finally block.
        RequestLifeCycle.begin(ExoContainerContext.getCurrentContainer());
        SessionProvider sessionProvider;
        // Without a current conversation state the system session provider is used; otherwise the
        // session carries the current user's identity.
        if (ConversationState.getCurrent() == null) {
          sessionProvider = SessionProvider.createSystemProvider();
        } else {
          sessionProvider = new SessionProvider(ConversationState.getCurrent());
        }
        session =
                        sessionProvider.getSession("collaboration", repositoryService.getDefaultRepository());

        Node targetNode = getOrCreateTargetNode(session, targetFolder);

        Path path = Path.of(sourceFolder);
        if (Files.exists(path)) {
          // Counting first gives the totals used as denominators in fillDirectory's progress
          // percentages.
          countItems(result, path);
          fillDirectory(targetNode, path, result);
        } else {
          LOG.error("Path source does not exists (sourceFolder={})", sourceFolder);
        }
      } catch (RepositoryException | RepositoryConfigurationException e) {
        LOG.error("Error when getting eXo Repository", e);
      } finally {
        // Logged out here so that a failure to get the target folder does not leak the session.
        if (session != null) {
          session.logout();
        }
        RequestLifeCycle.end();
      }
      LOG.info("End importFromDisk, execution time = {} ms. {}/{} directories created, {}/{} files created.", (System.currentTimeMillis() - startTime), result.currentDirectory, result.nbDirectories, result.currentFiles, result.nbFiles);
      LOG.info("{} directories in error : {}", result.directoriesInError.size(), result.directoriesInError.toString());
      LOG.info("{} files in error : {}", result.filesInError.size(), result.filesInError.toString());
      LOG.info("Permissions with error : {}", result.permissionsWithError);
    } else {
      LOG.error("Unable to start the import from disk. Mandatory parameters are missing : targerFolder={}, sourceFolder={}", targetFolder, sourceFolder);
      throw new RuntimeException("Mandatory parameters are missing. targetFolder = " + targetFolder + ", sourceFolder = " + sourceFolder);
    }
  }

  /**
   * Files.walk visits the start directory itself plus every descendant, so each directory and file
   * is counted once. The conditional picks which AtomicInteger to increment, which needs objects
   * rather than ints. An IOException mid-walk leaves partial totals.
   */
  private void countItems(Result result, Path path) {
    LOG.debug("Start Count items");
    long startCount = System.currentTimeMillis();
    try (Stream<Path> stream = Files.walk(path)) {
      stream.forEach(path1 -> {
        LOG.debug("Count path={}", path1);
        (Files.isDirectory(path1) ? result.nbDirectories : result.nbFiles).getAndIncrement();
      });
    } catch (IOException e) {
      LOG.error("Unable to count folders and files.");
    }
    LOG.info("Count done in {} ms, {} directories, {} files", System.currentTimeMillis() - startCount, result.nbDirectories, result.nbFiles);
  }

  /**
   * Files.list is not recursive, so the method calls itself for each subdirectory, giving a
   * depth-first walk. Each entry's failure is caught, so its siblings are still processed.
   */
  private void fillDirectory(Node targetNode, Path path, Result result) {
    try (Stream<Path> files = Files.list(path)) {
      files.forEach(path1 -> {
        String filename = path1.getFileName().toString();
        if (Files.isDirectory(path1)) {
          try {
            Node directoryNode = getOrCreateDirectoryChildNode(targetNode, path1, result);
            // Only reached when the folder node was obtained; a failed folder's contents are
            // neither visited nor counted as done.
            fillDirectory(directoryNode, path1, result);
          } catch (Exception e) {
            String targetNodePath = "";
            try {
              // refresh(false) discards the session's unsaved changes, so a half-built node from
              // the failed entry is not persisted by the next sibling's save.
              targetNode.getSession().refresh(false);
              targetNodePath = targetNode.getPath();
            } catch (RepositoryException re) {
              LOG.error("Unable to refresh session");
            }
            result.directoriesInError.add(path1.toString());
            LOG.error("Unable to create folder {} in node {}.", filename, targetNodePath, e);
          }
        } else {
          try {
            getOrCreateFileChildNode(targetNode, path1, result);
          } catch (Exception e) {
            String targetNodePath = "";
            try {
              targetNode.getSession().refresh(false);
              targetNodePath = targetNode.getPath();
            } catch (RepositoryException re) {
              LOG.error("Unable to refresh session");
            }
            result.filesInError.add(path1.toString());
            LOG.error("Unable to create file {} in node {}.", filename, targetNodePath, e);
          }
        }
        // Progress is logged whenever the completed count is a multiple of 100, and Math.max
        // guards zero totals. Example: 250 of 1000 files done gives 250*100/1000 = 25%.
        if ((result.currentFiles + result.currentDirectory) % 100 == 0) {
          LOG.info("Directories {}% ({}/{}), Files {}% ({}/{}).", result.currentDirectory * 100 / Math.max(1, result.nbDirectories.intValue()), result.currentDirectory, result.nbDirectories, result.currentFiles * 100 / Math.max(1, result.nbFiles.intValue()), result.currentFiles, result.nbFiles);
        }
      });
    } catch (IOException e) {
      LOG.error("Unable to read sourceFolder {}", sourceFolder, e);
    }
  }
  /**
   * Both branches count the file as done: an existing node is returned re-fetched, and a new node
   * is returned as created.
   */
  private Node getOrCreateFileChildNode(Node targetNode, Path path, Result result) throws Exception {
    String filename = path.getFileName().toString();
    //clean filename
    String cleanedFileName = Text.escapeIllegalJcrChars(Utils.cleanString(filename));

    if (targetNode.hasNode(cleanedFileName)) {
      Node file = targetNode.getNode(cleanedFileName);
      Instant lastModifiedInExo = file.getProperty("exo:lastModifiedDate").getDate().getTime().toInstant();
      BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
      Instant lastModifiedInFS = attr.lastModifiedTime().toInstant();
      // Reload only when the repository date is strictly older than the disk modification time;
      // equal times leave the node as it is.
      if (lastModifiedInExo.isBefore(lastModifiedInFS)) {
        LOG.debug("File {}/{} exists, and is more recent in filesystem, we need to reload, lastModifiedInExo={}, lastModifiedInFS={}", targetNode.getPath(), cleanedFileName, lastModifiedInExo, lastModifiedInFS);
        // Versioning is requested before the content and dates are overwritten.
        autoVersionService.autoVersion(file);

        // Dates are set to the import time, not the disk time. Example: a file changed on disk at
        // 10:00 and imported at 11:00 stores 11:00, so a later run skips it until the disk copy
        // changes after 11:00.
        GregorianCalendar modificationDate = new GregorianCalendar();
        // Falls back to creating jcr:content when the existing nt:file lacks it.
        Node jcrContent = file.hasNode("jcr:content") ? file.getNode("jcr:content") : file.addNode("jcr:content", "nt:resource");
        jcrContent.setProperty("jcr:lastModified", modificationDate);
        jcrContent.setProperty("exo:dateModified", modificationDate);
        jcrContent.setProperty("jcr:data", Files.newInputStream(path));
        DMSMimeTypeResolver mimeTypeResolver = DMSMimeTypeResolver.getInstance();
        // The mime type is resolved from the file name, not from the bytes.
        String mimetype = mimeTypeResolver.getMimeType(path.getFileName().toString());
        jcrContent.setProperty("jcr:mimeType", mimetype);
        file.setProperty("exo:lastModifiedDate", modificationDate);
        file.setProperty("exo:dateModified", modificationDate);
        file.save();
      } else {
        LOG.debug("File {}/{} exists, and is more recent in eXo, do nothing, lastModifiedInExo={}, lastModifiedInFS={}", targetNode.getPath(), cleanedFileName, lastModifiedInExo, lastModifiedInFS);
      }
      result.currentFiles++;

      return targetNode.getNode(cleanedFileName);
    } else {
      long startTime = System.currentTimeMillis();
      // New file path: the node and its jcr:content are built in the session and stored by the
      // single session save below.
      Node addedNode = targetNode.addNode(cleanedFileName, "nt:file");
      if (!addedNode.isNodeType("mix:referenceable")) {
        addedNode.addMixin("mix:referenceable");
      }
      if (!addedNode.isNodeType("mix:commentable")) {
        addedNode.addMixin("mix:commentable");
      }
      if (!addedNode.isNodeType("mix:votable")) {
        addedNode.addMixin("mix:votable");
      }
      if (!addedNode.isNodeType("mix:i18n")) {
        addedNode.addMixin("mix:i18n");
      }
      if (!addedNode.hasProperty("exo:title")) {
        addedNode.setProperty("exo:title", filename);
      }
      Node jcrContent = addedNode.addNode("jcr:content", "nt:resource");
      BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
      GregorianCalendar lastModifiedDate = new GregorianCalendar();
      // For new files jcr:lastModified carries the disk modification time.
      lastModifiedDate.setTimeInMillis(attr.lastModifiedTime().toMillis());
      jcrContent.setProperty("jcr:lastModified", lastModifiedDate);
      jcrContent.setProperty("jcr:data", Files.newInputStream(path));
      DMSMimeTypeResolver mimeTypeResolver = DMSMimeTypeResolver.getInstance();
      String mimetype = mimeTypeResolver.getMimeType(path.getFileName().toString());
      jcrContent.setProperty("jcr:mimeType", mimetype);

      targetNode.getSession().save();
      // Versioning runs after the session save, on the persisted node.
      autoVersionService.autoVersion(addedNode);
      result.currentFiles++;
      LOG.debug("File {}/{} not exists. Create it in {} ms.", targetNode.getPath(), cleanedFileName, (System.currentTimeMillis() - startTime));
      return addedNode;
    }
  }

  /**
   * Returns the folder node for a source directory, creating an nt:folder when needed. Either way
   * the index permissions are reapplied, so an ACL change in the index takes effect on the next
   * run even for existing folders.
   */
  private Node getOrCreateDirectoryChildNode(Node targetNode, Path path, Result result) throws  Exception {
    String filename = path.getFileName().toString();
    //clean filename
    String cleanedFileName = Text.escapeIllegalJcrChars(Utils.cleanString(filename));
    if (targetNode.hasNode(cleanedFileName)) {
      LOG.debug("Folder {}/{} exists.", targetNode.getPath(), cleanedFileName);
      Node node = targetNode.getNode(cleanedFileName);
      updatePermissions(node, path, result);

      result.currentDirectory++;
      return node;
    } else {
      long startTime = System.currentTimeMillis();
      Node addedNode = targetNode.addNode(cleanedFileName, "nt:folder");
      if(!addedNode.hasProperty("exo:title")){
        addedNode.addMixin("exo:rss-enable");
      }
      addedNode.setProperty("exo:title",filename);
      // The parent is saved before permissions are set, and updatePermissions saves the folder
      // again.
      targetNode.save();
      updatePermissions(addedNode, path, result);

      result.currentDirectory++;
      LOG.debug("Folder {}/{} not exists. Create it in ms.", targetNode.getPath(), cleanedFileName, (System.currentTimeMillis() - startTime));
      return addedNode;
    }
  }

  /**
   * Replaces a folder's ACL with the entries listed for it in the index, and folders without an
   * index entry keep their current permissions. Repository failures are logged, and the folder's
   * whole permission list goes into result.permissionsWithError.
   */
  private void updatePermissions(Node folderNode, Path path, Result result) {
    // Index keys are source paths with the leading sourceFolder removed. With sourceFolder
    // "/data/src", "/data/src/a/b" becomes "/a/b", so index lines must use that form.
    String pathInIndex = path.toString().substring(sourceFolder.length());
    ExtendedNode extendedNode = (ExtendedNode) folderNode;
    if (permissionsIndex.containsKey(pathInIndex)) {
      long startTime = System.currentTimeMillis();
      List<Permission> permissions = permissionsIndex.get(pathInIndex);

      try {
        // The privilegeable mixin lets the node hold its own ACL; it is added only when the node
        // accepts it.
        if (extendedNode.canAddMixin("exo:privilegeable")) {
          extendedNode.addMixin("exo:privilegeable");
        }

        long startTimeClearAcl = System.currentTimeMillis();
        // Clearing first means only the index entries plus the administrators entry remain after
        // setPermissions.
        extendedNode.clearACL();
        LOG.debug("ACL cleared in {} ms", (System.currentTimeMillis() - startTimeClearAcl));

        long startTimePermissions = System.currentTimeMillis();
        // A repeated identity, such as the null of each ignored permission, keeps its first right.
        Map<String, String[]> eXoPermissions = permissions.stream().collect(Collectors.toMap(permission -> {
              try {
                // The keyword search can return partial matches, so only groups whose name equals
                // the index value are counted, and exactly one must match.
                ListAccess<Group> groups = organizationService.getGroupHandler().findGroupsByKeyword(permission.groupName);
                int groupWithExactName = 0;
                Group foundedGroup = null;
                Group[] matchingGroups = groups.load(0, groups.getSize());
                for (int i = 0; i < groups.getSize(); i++) {
                  if (matchingGroups[i].getGroupName().equals(permission.groupName)) {
                    groupWithExactName++;
                    foundedGroup = matchingGroups[i];
                  }
                }
                if (groupWithExactName == 0) {
                  LOG.error("Group with name {} do not exists. Ignore permission.", permission.groupName);
                  addInPermisionWithError(result.permissionsWithError, permission, pathInIndex);
                  return null;
                } else if (groupWithExactName > 1) {
                  LOG.error("Group with name {} return more than one group. Ignore permission.", permission.groupName);
                  addInPermisionWithError(result.permissionsWithError, permission, pathInIndex);
                  return null;
                } else {
                  // The identity is the membership wildcard on the group id. Example: a single
                  // group named Sales with id /org/sales yields *:/org/sales.
                  return "*:" + foundedGroup.getId();
                }
              } catch (Exception e) {
                LOG.error("Error when getting group {}", permission.groupName, e);
                addInPermisionWithError(result.permissionsWithError, permission, pathInIndex);
                return null;
              }
            }, permission -> {
              // READ maps to read only; WRITE grants every permission type.
              if (permission.right == AccessRight.READ) {
                return new String[]{"read"};
              } else {
                return PermissionType.ALL;
              }
            }, (firstRight, repeatedRight) -> firstRight));
        // ignored permissions were mapped to a null identity
        eXoPermissions.remove(null);
        // Administrators always get full rights, and this put overrides any index entry for that
        // identity.
        eXoPermissions.put("*:/platform/administrators", PermissionType.ALL);

        LOG.debug("Compute eXo permissions ({}) in {} ms", eXoPermissions.toString(), System.currentTimeMillis() - startTimePermissions);

        long startTimeSetPermissions = System.currentTimeMillis();
        extendedNode.setPermissions(eXoPermissions);
        extendedNode.save();

        LOG.debug("Permissions {} saved on node in {} ms", eXoPermissions.toString(), (System.currentTimeMillis() - startTimeSetPermissions));
        LOG.debug("Permissions {} added on folder {} in {} ms", permissions, pathInIndex, (System.currentTimeMillis() - startTime));
      } catch (RepositoryException e) {
        try {
          LOG.error("Unable to add permission mixin on node {}", folderNode.getPath(), e);
        } catch (RepositoryException ex) {
          LOG.error("Unable read exo node {}", pathInIndex, ex);
        }
        // This replaces any per-permission errors already recorded for the path with its full
        // list.
        if(permissionsIndex.containsKey(pathInIndex)){
          result.permissionsWithError.put(pathInIndex, permissionsIndex.get(pathInIndex));
        }
      }
    } else {
      LOG.debug("No permission exists for path {}", pathInIndex);
    }
  }

  /**
   * Appends one failed permission under its folder key, creating the list on first use.
   */
  private void addInPermisionWithError(
          Map<String, List<Permission>> permissionsWithError,
          Permission permission,
          String path) {
    if(permissionsWithError.containsKey(path)){
      permissionsWithError.get(path).add(permission);
    }else{
      List<Permission> permissionList = new ArrayList<>();
      permissionList.add(permission);
      permissionsWithError.put(path, permissionList);
    }
  }

  /**
   * Returns the node at the absolute path, or builds the missing part of the path under the root
   * as nt:folder nodes, saving after each. Empty segments from a leading or doubled slash are
   * skipped, so "/Groups/docs" yields "", "Groups", "docs" and only the last two are used. Any
   * repository failure becomes a RuntimeException that ends the run.
   */
  private Node getOrCreateTargetNode(Session session, String targetFolder) throws RuntimeException {
    try {
      Node targetNode = (Node) session.getItem(targetFolder);
      LOG.debug("Target Node {} is present in eXo, get it.", targetNode.getPath());
      return targetNode;
    } catch (PathNotFoundException pne) {
      LOG.debug("Target Node {} is not present in eXo, create it.", targetFolder);
      try {
        Node rootNode = session.getRootNode();
        String[] paths = targetFolder.split("/");
        for (String path : paths) {
          if (!path.equals("")) {
            try {
              // Existing segments are reused, so only the missing tail of the path is created.
              if (!rootNode.hasNode(path)) {
                Node addedNode = rootNode.addNode(path, "nt:folder");
                if (!addedNode.hasProperty("exo:title")) {
                  addedNode.addMixin("exo:rss-enable");
                }
                addedNode.setProperty("exo:title", path);
                rootNode.save();
                rootNode = addedNode;

                LOG.debug("Node {} created.", rootNode.getPath());
              } else {
                rootNode = rootNode.getNode(path);
                LOG.debug("Node {} already exists.", rootNode.getPath());
              }
            } catch (RepositoryException r) {
              LOG.error("Unable to create folder {} in path {} in eXo", path, targetFolder, r);
              throw new RuntimeException("Unable to create folder " + path + " in path " + targetFolder + " in eXo", r);
            }
          }
        }
        return rootNode;
      } catch (RepositoryException r) {
        LOG.error("Unable read rootNode", r);
        throw new RuntimeException("Unable read rootNode", r);
      }
    } catch (RepositoryException e) {
      LOG.error("Unable to get targetNode {}", targetFolder, e);
      throw new RuntimeException("Unable to get targetNode " + targetFolder, e);
    }
  }

  /**
   * One index entry: a group name as written in the file and the right it grants.
   */
  private class Permission {
    public Permission(String group, AccessRight permission) {
      this.groupName = group;
      this.right = permission;
    }
    String groupName;

    AccessRight right;

    public String toString(){
      return "[" + groupName + "," + right.toString() + "]";
    }
  }

  /**
   * Values parsed from the upper-cased third index column.
   */
  public enum AccessRight {
    READ, WRITE,
  }

  /**
   * Progress and error record shared by every step of one import run.
   */
  public class Result {
    // starts at -1 because the walk also counts the source folder itself
    public AtomicInteger nbDirectories = new AtomicInteger(-1);
    public AtomicInteger nbFiles = new AtomicInteger(0);
    /**
     * Incremented only on success, so they can end below the nb totals when entries fail.
     */
    public int currentDirectory = 0;
    public int currentFiles = 0;
    public List<String> filesInError = new ArrayList<>();
    public List<String> directoriesInError = new ArrayList<>();

    /**
     * Keyed by the folder's index path.
     */
    public Map<String, List<Permission>> permissionsWithError = new HashMap<>();
  }

}
