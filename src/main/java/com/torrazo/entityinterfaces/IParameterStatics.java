package com.torrazo.entityinterfaces;

/** What a parameter is at class level: its name, type and the extensions describing it. */
public interface IParameterStatics<T> {
	String getName();

	Class<T> getType();

	boolean hasExtension(Class<?> extension);

	<E> E getExtension(Class<E> extension);
}
