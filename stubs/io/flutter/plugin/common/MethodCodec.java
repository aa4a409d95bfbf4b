// Stand-in for the Flutter embedding's MethodCodec: values pass as they are.
package io.flutter.plugin.common;

public interface MethodCodec {}
