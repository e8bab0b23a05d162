package unnamed;

    /**
     * Levels to apply while active and while idle.
     */
    public interface LevelControl
    {
        /**
         * Sets the active level.
         * 
         * @param level Sound level to set while active
         */
        void setActiveLevel(int level); 

        /**
         * Sets the idle level.
         * 
         * @param level Sound level to set while idle
         */
        void setIdleLevel(int level);
    }
