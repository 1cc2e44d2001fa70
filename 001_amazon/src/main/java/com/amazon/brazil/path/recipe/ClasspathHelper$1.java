package com.amazon.brazil.path.recipe;

/**
 * Empty class with no members.
 */
class ClasspathHelper$1 {}
