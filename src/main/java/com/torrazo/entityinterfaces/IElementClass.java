package com.torrazo.entityinterfaces;

import java.util.List;

import com.torrazo.librarianinterfaces.IVersion;

/** The class that elements of type T are made from. */
public interface IElementClass<T> {
	String getName();

	String getDisplayName();

	IVersion getVersion();

	T newInstance();

	/** The parameters that every element of the class has. */
	List<IParameterStatics> getParameterStatics();

	boolean hasExtension(Class<?> extension);

	<E> E getExtension(Class<E> extension);
}
