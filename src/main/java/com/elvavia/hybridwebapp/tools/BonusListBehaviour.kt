package com.elvavia.hybridwebapp.tools

/**
 * Enumération définissant comment se compote la liste des bonus dans la page de lecture
 *
 */
enum class BonusListBehaviour {
    /**
     * Affiche la totalité des bonus sans filtres.
     */
    fullStayHere,

    /**
     * affiche la totalité des bonus et déplace directement le livre au bonus sélectionné.
     */
    fullGoTo,

    /**
     * Si dans le livre, n'affiche que les bonus de la page ou de l'article. Sinon comporte comme le mode "fullstayHere".
     */
    delta
}
