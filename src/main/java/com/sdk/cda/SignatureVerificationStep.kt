/*
 * Runs the offline-authentication signature checks over the SignedData held in the step context,
 * as an ordered chain of handlers that ends by completing the context. Each ConditionHandler pairs
 * a predicate with a shared failure callback, which flags CDA as failed in the session's
 * verification results and completes the context. The length check comes first, before any check
 * that reads recoveredData and so starts the RSA recovery. The later checks compare the cryptogram
 * information data, require non-empty dynamic data, and match the two computed hashes against
 * values taken from the recovered data.
 */
package com.sdk.cda

import com.sdk.chain.ChainBuilder
import com.sdk.checks.ConditionHandler
import com.s.ea.Step
import com.sdk.flow.StepContext
import com.sdk.oda.OfflineDataAuthenticationData

class SignatureVerificationStep : Step {

    override fun execute(context: StepContext) {
        // Context data must be an OfflineDataAuthenticationData or the cast throws. Reading value
        // builds SignedData, which reads the lateinit modulus, so modulus must be assigned before
        // this step runs.
        val signedData = (context.data() as OfflineDataAuthenticationData).signedData.value
        // Marks the verification as failed and ends the step
        val onFailure: (SignedData) -> Unit = {
            context.session().verificationResults().setCdaFailed()
            context.complete()
        }
        ChainBuilder<SignedData>()
            .add(
                ConditionHandler(
                    LengthMatchPredicate,
                    { true },
                    { data: SignedData -> onFailure(data) }
                )
            )
            .add(
                SignedDataForwarder()
            )
            .add(
                ConditionHandler(
                    RecoveredDataValidation,
                    { true },
                    onFailure
                )
            )
            .add(
                ConditionHandler(
                    { data: SignedData ->
                        data.cryptogramInformationData contentEquals data.dynamicData.cryptogramInformationData
                    },
                    { true },
                    { data: SignedData -> onFailure(data) }
                )
            )
            .add(
                ConditionHandler(
                    { data: SignedData -> data.dynamicData.bytes.isNotEmpty() },
                    { true },
                    { data: SignedData -> onFailure(data) }
                )
            )
            .add(
                ConditionHandler(
                    { data: SignedData -> data.payload.value contentEquals data.recoveredData.hash },
                    { true },
                    { data: SignedData -> onFailure(data) }
                )
            )
            .add(
                ConditionHandler(
                    { data: SignedData ->
                        data.combined.value contentEquals data.dynamicData.transactionDataHash
                    },
                    { true },
                    { data: SignedData -> onFailure(data) }
                )
            )
            .end { context.complete() }
            .build()
            .run(signedData)
    }
}
