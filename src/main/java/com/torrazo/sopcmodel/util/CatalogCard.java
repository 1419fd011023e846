package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl.EDocType;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.util.ElementUtils.ECommonTags;

/**
 * What a library knows of a class: its names, version, categories, tags and the file it came
 * from, and a getter that builds the class itself when asked. A card is changed by copying it,
 * changing the copy and putting the copy in the old one's place.
 */
public class CatalogCard implements ICatalogCard2 {

	/** Builds the object a card stands for. */
	public interface IObjectGetter {
		<T> T getObject(Class<T> kind, IMessageLogger logger);
	}

	/** A link to documentation of the class. */
	public static class DocumentUrl {
		public final String title;
		public final EDocType type;
		public final String url;

		DocumentUrl(String title, EDocType type, String url) {
			this.title = title;
			this.type = type;
			this.url = url;
		}
	}

	private String name;
	private String displayName;
	private String description;
	private IVersion version;
	private List<String> categories = new ArrayList<String>();
	private Map<ECatalogCardTag, String> tags = new EnumMap<ECatalogCardTag, String>(ECatalogCardTag.class);
	private Map<ECommonTags, Boolean> commonTags = new EnumMap<ECommonTags, Boolean>(ECommonTags.class);
	private List<DocumentUrl> documentUrls = new ArrayList<DocumentUrl>();
	private String filePath;
	private List<String> sourceFiles = new ArrayList<String>();
	private String factoryName;
	private Class<?> type;
	private Class<?> subtype;
	private IObjectGetter objectGetter;

	public static CatalogCard create() {
		return new CatalogCard();
	}

	/** A copy whose lists and tags can be changed without changing the original. */
	public static CatalogCard create(CatalogCard card) {
		CatalogCard copy = new CatalogCard();
		copy.name = card.name;
		copy.displayName = card.displayName;
		copy.description = card.description;
		copy.version = card.version;
		copy.categories = new ArrayList<String>(card.categories);
		copy.tags.putAll(card.tags);
		copy.commonTags.putAll(card.commonTags);
		copy.documentUrls = new ArrayList<DocumentUrl>(card.documentUrls);
		copy.filePath = card.filePath;
		copy.sourceFiles = new ArrayList<String>(card.sourceFiles);
		copy.factoryName = card.factoryName;
		copy.type = card.type;
		copy.subtype = card.subtype;
		copy.objectGetter = card.objectGetter;
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The display name, or the name when it has none. */
	public String getDisplayName() {
		return displayName != null ? displayName : name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IVersion getVersion() {
		return version;
	}

	public void setVersion(IVersion version) {
		this.version = version;
	}

	public Collection<String> getCategories() {
		return categories;
	}

	public void setCategories(Collection<String> categories) {
		this.categories = new ArrayList<String>(categories);
	}

	public void setCategories(String[] categories) {
		setCategories(Arrays.asList(categories));
	}

	/** The card's own tag map; changing it changes the card. */
	public Map<ECatalogCardTag, String> getTags() {
		return tags;
	}

	public String getTag(ECatalogCardTag key) {
		return tags.get(key);
	}

	public void setTags(Map<ECatalogCardTag, String> tags) {
		this.tags = new EnumMap<ECatalogCardTag, String>(ECatalogCardTag.class);
		this.tags.putAll(tags);
	}

	public void setTag2(ECommonTags key, boolean value) {
		commonTags.put(key, value);
	}

	public void addDocumentUrl(String title, EDocType type, String url) {
		documentUrls.add(new DocumentUrl(title, type, url));
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setSourceFiles(List<String> sourceFiles) {
		this.sourceFiles = new ArrayList<String>(sourceFiles);
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public Class<?> getSubtype() {
		return subtype;
	}

	public void setSubtype(Class<?> subtype) {
		this.subtype = subtype;
	}

	public void setObjectGetter(IObjectGetter objectGetter) {
		this.objectGetter = objectGetter;
	}

	public <T> T getObject(Class<T> kind) {
		return getObject(kind, null);
	}

	/** The object the getter builds, with its messages going to the logger; null without a getter. */
	public <T> T getObject(Class<T> kind, IMessageLogger logger) {
		return objectGetter == null ? null : objectGetter.getObject(kind, logger);
	}
}
