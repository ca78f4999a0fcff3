// Stand-in for jspf's net.xeoh.plugins.base.Plugin (not served here): the marker interface of a plug-in.
package net.xeoh.plugins.base;

public interface Plugin {
}
