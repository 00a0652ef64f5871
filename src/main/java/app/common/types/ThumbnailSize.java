/*
 * Names the three thumbnail sizes, from Small to Large.
 */
package app.common.types;

public enum ThumbnailSize {
    Small, Medium, Large
}
