/*
 * An empty final class that declares no fields, methods or constructors.
 */
package com.kakao.api;

final class NoInstances {
}
