package com.torrazo.entityinterfaces.moduleext;

/** What the synthesis tool is told of a generated module. */
public interface IQuartusSynthLink {
}
