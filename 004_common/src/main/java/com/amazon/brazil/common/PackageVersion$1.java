package com.amazon.brazil.common;

/**
 * Holds no members.
 */
class PackageVersion$1 {

}
