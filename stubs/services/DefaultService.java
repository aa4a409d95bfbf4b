// Stand-in for a plugin's default service that ServiceFactory's kind 2 returns: a type only.
package services;

public final class DefaultService {}
