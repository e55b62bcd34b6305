package com.elvavia.hybridwebapp.tools

/**
 * Enumération des états possibles d'affichage d'un livre.
 * la liste des bonus est différente en fonction de l'état.
 */
internal enum class DisplayMode {
    /**
     * L'application est dans son état initial.
     */
    undefine,

    /**
     * Neither reader mode. In this state, as in undefine, clickAt ignores bonus clicks.
     */
    application,

    /**
     * Lecture par article (voir changeArticle).
     */
    readerArticle,


    /**
     * Lecture par page (voir changePage).
     */
    readerPage
}
