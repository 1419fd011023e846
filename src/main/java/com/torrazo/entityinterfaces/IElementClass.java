package com.torrazo.entityinterfaces;

/** The class that elements of type T are made from. */
public interface IElementClass<T> {
	String getName();
}
