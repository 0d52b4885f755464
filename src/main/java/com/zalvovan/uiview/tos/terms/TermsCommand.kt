/*
 * Declares the operations a terms flow needs: reading, checking and saving the locally stored
 * terms list through a TermsDataManager, fetching the list over the network with the result
 * delivered to a callback, and migrating legacy agreement data.
 */
package com.zalvovan.uiview.tos.terms

import com.zalvovan.Result

internal interface TermsCommand {
    fun hasLocalTermsDataList(dataManager: TermsDataManager): Boolean
    fun getLocalTermsDataList(dataManager: TermsDataManager): List<TermsData>
    fun saveLocalTermsDataList(dataManager: TermsDataManager, termsDataList: List<TermsData>)

    fun requestTermsDataList(
        onRequestTermsDataList: (result: Result, termsResult: TermsNetwork.TermsResult<List<TermsData>>) -> Unit
    )
    fun getAgreementMapForMigration(termsDataList: List<TermsData>) : Map<String, Boolean>
    fun isAlreadyAgreed(termsDataList: List<TermsData>, agreementMap: Map<String, Boolean>): Boolean
    fun isRequiredMigration(dataManager: TermsDataManager): Boolean
    fun removeLegacyPreferences(dataManager: TermsDataManager)
}
