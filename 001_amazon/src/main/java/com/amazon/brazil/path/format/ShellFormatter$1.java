package com.amazon.brazil.path.format;

/**
 * Empty class with no members.
 */
class ShellFormatter$1 {}
