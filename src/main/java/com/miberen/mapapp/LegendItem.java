package com.miberen.mapapp;

import android.content.Context;

/**
 * Base class for legend items.
 */
public abstract class LegendItem {

    /**
     * Protected, so legend items are only created through subclasses.
     */
    protected LegendItem() {
    }

    /**
     * Default implementation returns <code>null</code>.
     *
     * @param ctx Context to get the translated label
     * @return By default this method returns <code>null</code>.
     */
    public String getLabel(Context ctx) {
        return null;
    }

    /**
     * Similar to a normal legend item but loads the label from a string resource.
     */
    public static class ResourceLegendItem extends TextLegendItem {

        /**
         * Must be non-null when getLabel is called, because the label is resolved through it.
         */
        private final TileProvider.TileOptions labelRef;

        /**
         * @param labelRef The entry whose label resource is loaded.
         */
        public ResourceLegendItem(TileProvider.TileOptions labelRef) {
            // The text passed to the superclass is null, so the displayed label comes only from
            // the resource.
            this(labelRef, null);
        }

        /**
         * @param labelRef The entry whose label resource is loaded.
         * @param text the text passed on to the text legend item.
         */
        public ResourceLegendItem(TileProvider.TileOptions labelRef, String text) {
            super(text);
            this.labelRef = labelRef;
        }

        /**
         * Load the string from the resources.
         */
        @Override
        public String getLabel(Context ctx) {
            // The label is read from the context on every call, so it follows the context's
            // current language.
            // The options' int value is the string resource of the layer's annotation text.
            return ctx.getString(labelRef.opacity);
        }
    }

    public static class SubtitleLegendItem extends LegendItem {

        private String subtitle;

        public String getSubtitle() {
            return subtitle;
        }
    }

    public static class LegendGroup extends LegendItem {

        /**
         * The optional header that should appear above the group of legend items.
         *
         * @return Default: <code>null</code>
         */
        public String getHeader() {
            return null;
        }

        /**
         * The optional footer that should appear below the group of legend items.
         *
         * @return Default: <code>null</code>
         */
        public String getFooter() {
            return null;
        }

        /**
         * The labels for that group of items from top to down.
         *
         * @return Default: <code>null</code>, override to provide the labels that should be displayed
         */
        public String[] getItemLabels() {
            // Independent of getItemLabel. A subclass that overrides only one of them leaves the
            // other returning null.
            return null;
        }

        /**
         * Get the label with the given index.
         *
         * @return Default: <code>null</code>
         */
        public String getItemLabel(int index) {
            // Does not index into getItemLabels, so it must be overridden on its own.
            return null;
        }
    }

    public static class TextLegendItem extends LegendItem {

        private final String text;

        public TextLegendItem(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

    }

    public static class TitleLegendItem extends LegendItem {

        private String title;

        public String getTitle() {
            return title;
        }
    }

    public static class ItemsLegendItem extends LegendItem {

        private String[] items;

        public String[] getItems() {
            return items;
        }
    }
}
