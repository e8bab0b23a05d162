package unnamed;

    /**
     * Hears the tab a HorizontalMenu selects, then that its page is shown.
     */
    public interface TabListener
    {
        /**
         * A tab was selected.
         * 
         * @param index Index of the selected tab
         */
        void onTabSelected(int index); 

        /**
         * The selected tab's page is shown.
         * 
         * @param index Index of the shown tab
         */
        void onTabShown(int index);
    }
