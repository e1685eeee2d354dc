/*
 * Lets an object supply its own JSON text through toJSONString.
 */
package jx.utils.json;

public interface JSONString {
	 public abstract String toJSONString();
}
