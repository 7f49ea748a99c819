package cbit.vcell.desktop;

import cbit.vcell.client.desktop.biomodel.BioModelsNetModelInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.KeyValue;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.User;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * Builds the Model Explorer tree: category folders, owners, publications, and versioned models in expandable leaves. Folder nodes carry a {@link Folder} user object (title +
 * count); owner nodes an {@link Owner}; publication nodes a {@link Publication}; model nodes a {@link Model} (with one leaf per version when there is more than one); version leaves the
 * raw {@link VCDocumentInfo}.
 *
 * <p>All operations are pure and side-effect free — callers supply the loaded collections and the current search controls.
 */
public final class ModelExplorerTree {
    /**
     * Only static members; the class is never instantiated.
     */
    private ModelExplorerTree() {
    }

    /** A top-level model category. */
    public enum Section {
        MY_MODELS("My Models"),
        SHARED("Shared With Me"),
        PUBLIC("Public Models"),
        PUBLISHED("Published"),
        CURATED("Curated"),
        MODEL_BRICKS("Model Bricks"),
        UNCURATED("Uncurated"),
        TUTORIALS("Tutorials"),
        GEOMETRIES("Geometries"),
        MY_GEOMETRIES("My Geometries"),
        /**
         * This shares its title with SHARED, so tell the two apart by the constant, not by the
         * title.
         */
        SHARED_GEOMETRIES("Shared With Me"),
        PUBLIC_GEOMETRIES("Public Geometries"),
        BIOMODELS_DATABASE("BioModels Database");

        public final String title;

        Section(String title) {
            this.title = title;
        }
    }

    /** A folder's user object — displays as "title (count)", or a note such as "loading...". */
    public static final class Folder {
        private final Section section;
        private int count = 0;
        private String note = null;

        Folder(Section section) {
            this.section = section;
        }

        public Section getSection() {
            return section;
        }

        public int getCount() {
            return count;
        }

        public String getNote() {
            return note;
        }

        @Override
        public String toString() {
            // A note, when set, replaces the count in the displayed title.
            return section.title + " (" + (null != note ? note : count) + ")";
        }
    }

    /** An owner node's user object — displays as "name (count)". */
    public static record Owner(String name, int count) {
        @Override
        public String toString() {
            return name + " (" + count + ")";
        }
    }

    /**
     * A model leaf's user object: the newest version plus all versions, newest first. {@link #toString()} is the model name, so a single-version model renders exactly like a version
     * leaf; a model with more than one version gets an expandable node to pick one.
     */
    public static record Model(VCDocumentInfo latest, List<VCDocumentInfo> versions) {
        @Override
        public String toString() {
            // Callers build this with latest as versions.get(0), so the name shown is the newest
            // version's.
            return latest.getVersion().getName();
        }
    }

    /** A publication node's user object — displays as "Surname et al. (year) Title (count)". */
    public static record Publication(PublicationInfo info, int count) {
        @Override
        public String toString() {
            return describe(info) + " (" + count + ")";
        }
    }

    /**
     * Everything the builder needs: the loaded model and geometry collections, the current user, the search text and options, the BioModels Database entries ({@code null} while
     * loading), and the current date used by the date filters.
     */
    public static record Input(Collection<? extends VCDocumentInfo> models, Collection<? extends VCDocumentInfo> geometries, User user, String searchText, SearchOptions options,
            List<BioModelsNetModelInfo> bioModelsDatabase, Date now) {
    }

    /** Login of the VCell tutorial accounts; their models are tutorials regardless of visibility. */
    private static final Set<String> TUTORIAL_OWNERS = Set.of("tutorial", "tutorial60", "tutorial61");

    /** Builds the whole tree from {@code input}, keeping only the documents the search accepts. */
    public static DefaultMutableTreeNode build(Input input) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Model Explorer");
        List<VCDocumentInfo> found = found(input.models(), input);
        User user = input.user();
        // A null user counts as a guest. Guests get no My Models or Shared folders, and no
        // personal geometry folders.
        boolean guest = null == user || User.isGuest(user.getName());

        if (!guest) {
            root.add(modelsFolder(Section.MY_MODELS, found.stream().filter(info -> isMine(info, user)).toList(), input));
            // A document the user owns goes only to My Models, even when it is also shared with
            // groups.
            root.add(byOwnerFolder(Section.SHARED, found.stream().filter(info -> !isMine(info, user) && isShared(info)).toList(), input));
        }
        DefaultMutableTreeNode publicModels = folder(Section.PUBLIC);
        List<VCDocumentInfo> published = found.stream().filter(info -> hasPublication(info) && isPublished(info)).toList();
        List<VCDocumentInfo> curated = found.stream().filter(info -> hasPublication(info) && !isPublished(info)).toList();
        List<VCDocumentInfo> bricks = found.stream()
                .filter(info -> !hasPublication(info) && isPublic(info) && "ModelBrick".equals(ownerName(info))).toList();
        List<VCDocumentInfo> uncurated = found.stream()
                .filter(info -> !hasPublication(info) && isPublic(info) && !TUTORIAL_OWNERS.contains(ownerName(info))
                        && !"ModelBrick".equals(ownerName(info))).toList();
        publicModels.add(byPublicationFolder(Section.PUBLISHED, published, input));
        DefaultMutableTreeNode curatedFolder = byPublicationFolder(Section.CURATED, curated, input);
        DefaultMutableTreeNode bricksFolder = modelsFolder(Section.MODEL_BRICKS, bricks, input);
        // Curated's count is distinct publication models, and the bricks' count of models is
        // added to it. That has to happen before countSubfolders, or the Public Models
        // total leaves the bricks out.
        if (bricksFolder.getChildCount() > 0) {
            curatedFolder.add(bricksFolder);
            ((Folder) curatedFolder.getUserObject()).count += ((Folder) bricksFolder.getUserObject()).count;
        }
        publicModels.add(curatedFolder);
        publicModels.add(byOwnerFolder(Section.UNCURATED, uncurated, input));
        // Only Folder children are summed: Published, Curated (which already includes the bricks)
        // and Uncurated. It must run after every subfolder is added and after the bricks merge.
        countSubfolders(publicModels);
        root.add(publicModels);
        // Tutorials are picked by owner alone, so a published or curated tutorial also appears
        // under Public Models.
        root.add(modelsFolder(Section.TUTORIALS, found.stream().filter(info -> TUTORIAL_OWNERS.contains(ownerName(info))).toList(), input));

        List<VCDocumentInfo> geometries = found(input.geometries(), input);
        DefaultMutableTreeNode geometryFolder = folder(Section.GEOMETRIES);
        List<VCDocumentInfo> myGeometries = guest ? List.of() : geometries.stream().filter(info -> isMine(info, user)).toList();
        List<VCDocumentInfo> sharedGeometries = guest ? List.of()
                : geometries.stream().filter(info -> !isMine(info, user) && isShared(info)).toList();
        // For a guest, isMine is always false, so every public geometry is listed. A signed-in
        // user's own public geometries show only under My Geometries.
        List<VCDocumentInfo> publicGeometries = geometries.stream().filter(info -> !isMine(info, user) && isPublic(info)).toList();
        if (!guest) {
            geometryFolder.add(modelsFolder(Section.MY_GEOMETRIES, myGeometries, input));
            geometryFolder.add(byOwnerFolder(Section.SHARED_GEOMETRIES, sharedGeometries, input));
        }
        geometryFolder.add(byOwnerFolder(Section.PUBLIC_GEOMETRIES, publicGeometries, input));
        // count distinct geometries shown beneath, not the raw version count
        countModels(geometryFolder, List.of(myGeometries, sharedGeometries, publicGeometries));
        root.add(geometryFolder);
        root.add(bioModelsDatabaseFolder(input));
        return root;
    }

    /**
     * Finds the tree path to select for {@code target}: its exact version when present, otherwise the first node of the same model. {@code null} when the model is nowhere in the tree.
     */
    public static TreePath find(DefaultMutableTreeNode root, VCDocumentInfo target) {
        if (null == target || null == target.getVersion()) {
            return null;
        }
        DefaultMutableTreeNode sameModel = null;
		for (Enumeration<TreeNode> nodes = root.preorderEnumeration(); nodes.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if (node.getUserObject() instanceof VCDocumentInfo info && sameVersion(info, target)) {
				return new TreePath(node.getPath());
			}
			if (node.getUserObject() instanceof Model model) {
				// A versioned model node has version leaves as children, and preorder visits them
				// next, so the exact version is selected on its leaf there. Only a childless
				// single-version node can stand for the exact version itself.
				if (0 == node.getChildCount() && model.versions().stream().anyMatch(info -> sameVersion(info, target))) {
					return new TreePath(node.getPath()); // exact version via the single-version leaf
				}
				// Remembers only the first node of the same model, in preorder. A model listed
				// under several publications or sections falls back to its first position.
				if (null == sameModel && modelKey(model.latest()).equals(modelKey(target))) {
					sameModel = node;
				}
			}
		}
        return null == sameModel ? null : new TreePath(sameModel.getPath());
    }

    /**
     * A one-line description of a publication, e.g. "Surname et al. (2020) Title": the first author's surname, followed by "et al." when there are several authors, the year when known,
     * and the title, or "Untitled publication" when that is missing.
     */
    public static String describe(PublicationInfo info) {
    	StringBuilder text = new StringBuilder();
    	String[] authors = info.getAuthors();
    	// A blank or missing first author drops the author part entirely, together with the "et
    	// al." that would follow it.
    	if (null != authors && authors.length > 0 && null != authors[0] && !authors[0].isBlank()) {
    		text.append(surname(authors[0]));
    		if (authors.length > 1) {
    			text.append(" et al.");
    		}
    		text.append(' ');
    	}
    	if (null != info.getPubDate()) {
    		text.append('(').append(new SimpleDateFormat("yyyy").format(info.getPubDate())).append(") ");
    	}
    	// The title is stripped, and a blank title counts as missing. For example, a blank first
    	// author, a 2020 date and the title " Cell cycle " give "(2020) Cell cycle".
    	text.append(null != info.getTitle() && !info.getTitle().isBlank() ? info.getTitle().strip() : "Untitled publication");
    	return text.toString();
    }

    /**
     * The surname from an author entry written as "Smith, John H" or "John Smith"; an author given in the "SMITH JL" (initials-last, no comma) style yields "SMITH".
     */
    private static String surname(String author) {
        String name = author.strip();
        int comma = name.indexOf(',');
        // Requiring comma > 0 means an entry that starts with a comma falls through to the word
        // split.
        if (comma > 0) {
            return name.substring(0, comma).strip();
        }
        String[] words = name.split("\\s+");
        if (words.length < 2) {
            return name;
        }
        String last = words[words.length - 1];
        // A last word of up to three characters that is all upper case counts as initials. For
        // example, "SMITH JL" has last word "JL", so the result is "SMITH", and "de la Cruz JM"
        // gives "de la Cruz". "Jo Ng" keeps "Ng" because "Ng" is not upper case. A short all-caps
        // surname such as in "John LI" yields "John".
        boolean initials = last.length() <= 3 && last.equals(last.toUpperCase(Locale.ROOT));
        return initials ? String.join(" ", Arrays.copyOf(words, words.length - 1)) : last;
    }

    // ---- filtering and ranking ---------------------------------------------------------------

    /** The members of {@code infos} that have an owner, that the search options accept, and whose chosen fields match the search text. */
    private static List<VCDocumentInfo> found(Collection<? extends VCDocumentInfo> infos, Input input) {
        List<VCDocumentInfo> found = new ArrayList<>();
        if (null == infos) {
            return found;
        }
        Set<SearchOptions.Field> fields = input.options().getFields();
        for (VCDocumentInfo info : infos) {
            Version version = info.getVersion();
            if (null != version && null != version.getOwner() && input.options().accepts(info, input.now())
                    && ModelSearch.NO_MATCH != ModelSearch.rank(info, input.searchText(), fields)) {
                found.add(info);
            }
        }
        return found;
    }

    // ---- folder shapes -----------------------------------------------------------------------

    /** A folder of {@link Model}s under one shared title (no owner level) — used where the owner is implied. */
    private static DefaultMutableTreeNode modelsFolder(Section section, List<VCDocumentInfo> versions, Input input) {
        DefaultMutableTreeNode folder = folder(section);
        List<Model> models = models(versions, input);
        for (Model model : models) {
            folder.add(modelNode(model));
        }
        ((Folder) folder.getUserObject()).count = models.size();
        return folder;
    }

    /** A folder of {@link Owner} nodes, each with the owner's models in the search options' order. */
    private static DefaultMutableTreeNode byOwnerFolder(Section section, List<VCDocumentInfo> versions, Input input) {
        DefaultMutableTreeNode folder = folder(section);
        // Owner names that differ only in case share one node. The node is titled with the first
        // spelling seen.
        Map<String, List<VCDocumentInfo>> byOwner = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (VCDocumentInfo info : versions) {
            byOwner.computeIfAbsent(ownerName(info), owner -> new ArrayList<>()).add(info);
        }
        int count = 0;
        for (Map.Entry<String, List<VCDocumentInfo>> entry : byOwner.entrySet()) {
            List<Model> models = models(entry.getValue(), input);
            DefaultMutableTreeNode owner = new DefaultMutableTreeNode(new Owner(entry.getKey(), models.size()));
            for (Model model : models) {
                owner.add(modelNode(model));
            }
            folder.add(owner);
            count += models.size();
        }
        ((Folder) folder.getUserObject()).count = count;
        return folder;
    }

    /**
     * A folder of {@link Publication} nodes each owning the models it covers. A model under two of the section's publications appears under both; the folder count still counts each
     * distinct model once.
     */
    private static DefaultMutableTreeNode byPublicationFolder(Section section, List<VCDocumentInfo> versions, Input input) {
        DefaultMutableTreeNode folder = folder(section);
        Map<String, PublicationInfo> publications = new LinkedHashMap<>();
        Map<String, List<VCDocumentInfo>> byPublication = new LinkedHashMap<>();
        for (VCDocumentInfo info : versions) {
            // Callers pass only versions that pass hasPublication, so the array is non-null here.
            // A null entry inside it is skipped.
            for (PublicationInfo publication : info.getPublicationInfos()) {
                if (null == publication) {
                    continue;
                }
                KeyValue publicationKey = publication.getPublicationKey();
                // Publications without a key are merged by title. Two keyless publications with
                // the same title, or both without a title ("title:null"), become one node.
                String key = null != publicationKey ? publicationKey.toString() : "title:" + publication.getTitle();
                publications.putIfAbsent(key, publication);
                byPublication.computeIfAbsent(key, k -> new ArrayList<>()).add(info);
            }
        }
        List<String> order = new ArrayList<>(publications.keySet());
        // Newest publication date first, undated publications last, and ties broken by first
        // author ignoring case.
        order.sort(Comparator.comparing((String key) -> publications.get(key).getPubDate(), Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(key -> firstAuthor(publications.get(key)), String.CASE_INSENSITIVE_ORDER));
        Set<String> counted = new HashSet<>();
        for (String key : order) {
            // distinct() removes a version that lists the same publication twice. The Publication
            // node's count is models, not versions.
            List<VCDocumentInfo> publicationVersions = byPublication.get(key).stream().distinct().toList();
            List<Model> publicationModels = models(publicationVersions, input);
            DefaultMutableTreeNode publication = new DefaultMutableTreeNode(new Publication(publications.get(key), publicationModels.size()));
            for (Model model : publicationModels) {
                publication.add(modelNode(model));
            }
            for (VCDocumentInfo version : publicationVersions) {
                // The shared counted set makes a model under two publications count once toward
                // the folder.
                counted.add(modelKey(version));
            }
            folder.add(publication);
        }
        ((Folder) folder.getUserObject()).count = counted.size();
        return folder;
    }

    /** Matches by name or id, keeping supported models only, sorted by name — or a "loading..." note until the metadata arrives. Skipped when type filters exclude BioModels. */
    private static DefaultMutableTreeNode bioModelsDatabaseFolder(Input input) {
        DefaultMutableTreeNode folder = folder(Section.BIOMODELS_DATABASE);
        Folder about = (Folder) folder.getUserObject();
        // A null list means the entries are still loading. The note then replaces the count in the
        // folder's title, unless the type filters exclude BioModels.
        if (null == input.bioModelsDatabase() && input.options().getTypes().contains(VCDocument.VCDocumentType.BIOMODEL_DOC)) {
            about.note = "loading...";
            return folder;
        }
        String text = null == input.searchText() ? "" : input.searchText().strip().toLowerCase(Locale.ROOT);
        // When the type filters exclude BioModels, the folder stays empty with count 0 rather than
        // showing the loading note.
        boolean narrowed = !input.options().getTypes().contains(VCDocument.VCDocumentType.BIOMODEL_DOC);
        List<BioModelsNetModelInfo> models = narrowed ? List.of()
                : input.bioModelsDatabase().stream().filter(BioModelsNetModelInfo::isSupported)
                        .filter(info -> text.isEmpty() || lower(info.getName()).contains(text) || lower(info.getId()).contains(text))
                        .sorted(Comparator.comparing(BioModelsNetModelInfo::getName, String.CASE_INSENSITIVE_ORDER)).toList();
        for (BioModelsNetModelInfo info : models) {
            folder.add(new DefaultMutableTreeNode(info, false));
        }
        about.count = models.size();
        return folder;
    }

    /** Sets {@code folder}'s count to the distinct models across all the given lists. */
    private static void countModels(DefaultMutableTreeNode folder, List<List<VCDocumentInfo>> lists) {
        Set<String> models = new HashSet<>();
        for (List<VCDocumentInfo> list : lists) {
            for (VCDocumentInfo info : list) {
                models.add(modelKey(info));
            }
        }
        ((Folder) folder.getUserObject()).count = models.size();
    }

    /** Sets {@code folder}'s count to the sum of its folder children's counts. */
    private static void countSubfolders(DefaultMutableTreeNode folder) {
        int count = 0;
        for (int i = 0; i < folder.getChildCount(); i++) {
            if (((DefaultMutableTreeNode) folder.getChildAt(i)).getUserObject() instanceof Folder subfolder) {
                count += subfolder.count;
            }
        }
        ((Folder) folder.getUserObject()).count = count;
    }

    // ---- models and versions -------------------------------------------------------------------

    /**
     * Groups {@code versions} into models, newest version first inside each model, and orders the models by the search options' order.
     */
    static List<Model> models(List<VCDocumentInfo> versions, Input input) {
        Map<String, List<VCDocumentInfo>> byModel = new LinkedHashMap<>();
        for (VCDocumentInfo info : versions) {
            byModel.computeIfAbsent(modelKey(info), key -> new ArrayList<>()).add(info);
        }
        // sort before the distinct so that, of equal copies, the one kept is in newest-first position
		Comparator<VCDocumentInfo> newestFirst = Comparator
				.<VCDocumentInfo, Date>comparing(info -> info.getVersion().getDate(), Comparator.nullsLast(Comparator.reverseOrder()));
        List<Model> models = new ArrayList<>();
        for (List<VCDocumentInfo> modelVersions : byModel.values()) {
            // Sorting happens before distinct() so that the copy kept is the one in newest-first
            // position. Versions with no date sort last. Every group holds at least one version,
            // so get(0) is always present.
            List<VCDocumentInfo> sorted = modelVersions.stream().sorted(newestFirst).distinct().toList();
            models.add(new Model(sorted.get(0), sorted));
        }
		Comparator<Model> byName = Comparator
				.<Model, String>comparing(model -> model.latest().getVersion().getName(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
				.thenComparing(model -> ModelListRenderer.getDocumentType(model.latest()).ordinal());
        Comparator<Model> order
                = switch (input.options().getOrder()) {
                    // NEWEST has no tie-breaker. Models with equal or missing dates keep their
                    // grouping order, because List.sort is stable.
                    case NEWEST -> Comparator.<Model, Date>comparing(model -> model.latest().getVersion().getDate(), Comparator.nullsLast(Comparator.reverseOrder()));
                    case NAME -> byName;
                    // BEST_MATCH ranks a model by its best-matching version, which is the lowest
                    // rank. A blank search falls back to name order.
                    case BEST_MATCH -> ModelSearch.isBlank(input.searchText()) ? byName
							: Comparator
									.<Model>comparingInt(model -> model.versions().stream()
											.mapToInt(info -> ModelSearch.rank(info, input.searchText(), input.options().getFields())).min().orElse(Integer.MAX_VALUE))
                                    .thenComparing(byName);
                };
        models.sort(order);
        return models;
    }

    /** A model leaf; when the model has several versions, expandable into one leaf per version, newest first. */
    private static DefaultMutableTreeNode modelNode(Model model) {
        boolean versioned = model.versions().size() > 1;
        // Only a model with several versions allows children. Version leaves never do.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(model, versioned);
        if (versioned) {
            for (VCDocumentInfo version : model.versions()) {
                node.add(new DefaultMutableTreeNode(version, false));
            }
        }
        return node;
    }

    private static DefaultMutableTreeNode folder(Section section) {
        return new DefaultMutableTreeNode(new Folder(section), true);
    }

    // ---- identity and ranking helpers -----------------------------------------------------------

    /**
     * Identifies a model across its versions: the document type plus the branch id, or the version key when there is no branch id.
     */
    static String modelKey(VCDocumentInfo info) {
        Version version = info.getVersion();
        return ModelListRenderer.getDocumentType(info) + ":"
                + (null == version.getBranchID() ? version.getVersionKey() : version.getBranchID());
    }

    private static boolean sameVersion(VCDocumentInfo a, VCDocumentInfo b) {
    	// Both the document type and the version key must match. Objects.equals also treats two
    	// null keys as the same version.
    	return ModelListRenderer.getDocumentType(a) == ModelListRenderer.getDocumentType(b)
                && Objects.equals(a.getVersion().getVersionKey(), b.getVersion().getVersionKey());
    }

    private static boolean isMine(VCDocumentInfo info, User user) {
        // A null user owns nothing, which is what lets guests reuse the same filters.
        return null != user && user.compareEqual(info.getVersion().getOwner());
    }

    /** The version's group access, treating "not group accessible" (null) as the NONE group so callers compare rather than guard for null. */
    private static BigDecimal groupId(VCDocumentInfo info) {
        GroupAccess access = info.getVersion().getGroupAccess();
        // Treating a missing group access as NONE makes such a version neither public nor shared,
        // so it reaches only its owner's folders.
        return null == access ? GroupAccess.GROUPACCESS_NONE : access.getGroupid();
    }

    private static boolean isPublic(VCDocumentInfo info) {
        return GroupAccess.GROUPACCESS_ALL.equals(groupId(info));
    }

    /** Whether the version is shared with specific groups — neither public to everyone nor restricted to no group. */
    private static boolean isShared(VCDocumentInfo info) {
        BigDecimal groupId = groupId(info);
        return !GroupAccess.GROUPACCESS_ALL.equals(groupId) && !GroupAccess.GROUPACCESS_NONE.equals(groupId);
    }

    private static boolean hasPublication(VCDocumentInfo info) {
        PublicationInfo[] publications = info.getPublicationInfos();
        return null != publications && publications.length > 0;
    }

    private static boolean isPublished(VCDocumentInfo info) {
        VersionFlag flag = info.getVersion().getFlag();
        // A version with no flag is not published, so with a publication it lands in Curated.
        return null != flag && flag.compareEqual(VersionFlag.Published);
    }

    private static String ownerName(VCDocumentInfo info) {
        return info.getVersion().getOwner().getName();
    }

    private static String firstAuthor(PublicationInfo info) {
        String[] authors = info.getAuthors();
        // Returning "" rather than null keeps the case-insensitive comparator from ever seeing
        // null.
        return null != authors && authors.length != 0 && null != authors[0] ? authors[0] : "";
    }

    private static String lower(String text) {
        return null == text ? "" : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Why {@code second} cannot be compared against {@code first}, phrased so the user knows where to make their next choice ("Choose another BioModel: ..."); {@code null} when the
     * pair is valid. Only documents of the same kind can be compared, and not a version with itself.
     */
    public static String whyNotComparable(VCDocumentInfo first, VCDocumentInfo second) {
        if (null == first || null == second) {
            return "Select a model to compare with";
        }
        String kind = kindName(first);
        if (!kind.equals(kindName(second))) {
            return "Choose another " + kind + ": only models of the same kind can be compared";
        }
        // Equal version keys are only compared once the kinds already match, so versions of
        // different kinds with equal keys get the kind message first.
        if (first.getVersion().getVersionKey().equals(second.getVersion().getVersionKey())) {
            return "That's the same version: choose another " + kind + " or version";
        }
        return null;
    }

    /** The document kind a leaf holds, as the name a user would look for ("BioModel"). */
    private static String kindName(VCDocumentInfo info) {
        if (info instanceof BioModelInfo) {
            return "BioModel";
        }
        if (info instanceof MathModelInfo) {
            return "MathModel";
        }
        // Any document that is neither a BioModel nor a MathModel is reported as a geometry.
        return "geometry";
    }

    // ---- working with selected nodes ------------------------------------------------------------

    /** The document a version leaf or a model leaf represents (a model leaf represents its newest version), or {@code null} for folders, owners, and publications. */
    public static VCDocumentInfo documentOf(Object userObject) {
        if (userObject instanceof VCDocumentInfo info) {
            return info;
        }
        if (userObject instanceof Model model) {
            // A model node stands for its newest version.
            return model.latest();
        }
        return null;
    }

    /**
     * The distinct models beneath {@code node} — one newest version each — in tree order; a model node yields its own model.
     */
    public static List<VCDocumentInfo> modelsUnder(DefaultMutableTreeNode node) {
    	Map<String, VCDocumentInfo> models = new LinkedHashMap<>();
        Function<DefaultMutableTreeNode, Void> collect = new Function<>() {
        	@Override
            public Void apply(DefaultMutableTreeNode current) {
                // Recursion stops at a Model node, so version leaves are never visited.
                // putIfAbsent keeps a model's first position when it appears under several
                // publications or sections.
                if (current.getUserObject() instanceof Model model) {
                    models.putIfAbsent(modelKey(model.latest()), model.latest());
                } else {
                    for (int i = 0; i < current.getChildCount(); i++) {
                        apply((DefaultMutableTreeNode) current.getChildAt(i));
                    }
                }
                return null;
            }
        };
        collect.apply(node);
        return new ArrayList<>(models.values());
    }

    /**
     * A flat row: one distinct model, with the nearest enclosing section of every place in the tree that contains it (an Owner node doesn't count).
     */
    public static record TableRow(Model model, List<Section> folders) {
        public VCDocumentInfo latest() {
            return model.latest();
        }
    }

    /**
     * The tree flattened to distinct models with the sections each belongs to, in tree order. The version leaves are not expanded.
     */
    public static List<TableRow> tableRows(DefaultMutableTreeNode root) {
        Map<String, Model> models = new LinkedHashMap<>();
        Map<String, LinkedHashSet<Section>> folders = new LinkedHashMap<>();
        for (Enumeration<TreeNode> nodes = root.preorderEnumeration(); nodes.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // A model appears once per place in the tree. The row keeps the first Model seen, and
            // the set gathers every section it sits in, with repeats such as two Published
            // publications collapsing to one.
            if (node.getUserObject() instanceof Model model) {
                String key = modelKey(model.latest());
                models.putIfAbsent(key, model);
                Section folder = folderOf(node);
                if (null != folder) {
                    folders.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(folder);
                }
            }
        }
        List<TableRow> rows = new ArrayList<>();
        // getOrDefault covers a model with no enclosing Folder, which then gets an empty section
        // list.
        models.forEach((key, model) -> rows.add(new TableRow(model, List.copyOf(folders.getOrDefault(key, new LinkedHashSet<>())))));
        return rows;
    }

    /** The nearest section above a model node; owner and publication nodes are passed over. */
    private static Section folderOf(DefaultMutableTreeNode node) {
		for (TreeNode parent = node.getParent(); null != parent; parent = parent.getParent()) {
            // Owner and Publication nodes, and the root's plain string, are not Folders and are
            // passed over. Model Bricks is nearer than Curated, so bricks report MODEL_BRICKS.
            if (((DefaultMutableTreeNode) parent).getUserObject() instanceof Folder folder) {
                return folder.getSection();
            }
        }
        return null;
    }
}
