package com.elvavia.hybridwebapp.tools

/**
 * Class de donnée pour définir comment le module bonus doit se comporter.
 * @displayBonusInPage configurer le mode d'affichage des bonus en fonction de la localisation dans le livre.
 * @displayBonusInArticle configurer le mode d'affichage des bonus en fonction de la localisation dans le livre.
 */
public data class BonusSetting(val displayBonusInPage: BonusListBehaviour, val displayBonusInArticle:BonusListBehaviour)
