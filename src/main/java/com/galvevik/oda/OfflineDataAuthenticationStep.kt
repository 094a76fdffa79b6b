/*
 * Runs offline data authentication as one chain of handlers over the session's OdaContext: a
 * dispatched check, loading and requiring the CA public key, assembling static data, recovering
 * the issuer key, verifying signed static data, and then checks on the authentication code, the
 * ICC dynamic number and the signed dynamic data. Every failure branch calls terminalAction, which
 * reports an authentication failure and aborts the step. On completion the authentication result
 * is stored in the session and the step proceeds.
 */
package com.galvevik.oda

import com.galvevik.chain.DefaultChainBuilder
import com.app.chain.Handler2
import com.galvevik.chain.HandlerChain
import com.galvevik.condition.ConditionalStep
import com.galvevik.counter.SampleCounter
import com.galvevik.session.StaticDataHolder
import com.s.ea.Step
import com.galvevik.step.StepController

internal class OfflineDataAuthenticationStep : Step {

  override fun start(terminal: StepController) {
    val value = terminal.session().odaContext.value

    // Reports the failed authentication and ends the step
    val terminalAction: (OdaContext) -> Unit = {
      terminal.processingData().Terminal().reportAuthenticationFailure()
      terminal.abort()
    }

    // Shared holder that the static-data handler fills and the signature check reads, so that
    // handler must stay ahead of verification in the chain.
    val emvTerminal = StaticDataHolder()

    val chain = DefaultChainBuilder<OdaContext>()
        .then(ConditionalStep({
          val args = arrayOf<Any?>(it)
          val first = SampleCounter.sample()
          val second = SampleCounter.sample()
          val third = SampleCounter.sample()
          OdaContext.dispatch(1727987214, SampleCounter.sample(), second, args, third, -1727987213, first) as Boolean
        }, {
          val keyIndex = it.caPublicKeyIndex
        }, {
          val keyIndex = it.caPublicKeyIndex
          terminalAction(it)
        }))
        .then(object : Handler2<OdaContext> {
          override fun handle(build: HandlerChain<OdaContext>, input: OdaContext) {
            val keyIndex = input.caPublicKeyIndex
            // The next step tests hasCaPublicKey, so the key has to be loaded here first.
            input.loadCaPublicKey()
            build.next(input)
          }
        })
        .then(ConditionalStep({ it.hasCaPublicKey() }, {
          val modulus = it.results().caModulus
          val exponent = it.results().caExponent
          val checksum = it.results().caChecksum
        }, terminalAction))
    val data = terminal.processingData()
    chain
        .then(object : Handler2<OdaContext> {
          override fun handle(build: HandlerChain<OdaContext>, input: OdaContext) {
            val emvBuild = StaticAuthenticationData(data)

            // A tag list that is present but does not name only the profile cannot be served
            if (emvBuild.billingData.isEmpty().not() && emvBuild.tlv != null && emvBuild.lazyProfile == null) {
              terminalAction(input)
              return
            }

            // Static data is the record bytes followed by the profile bytes, or the records alone;
            // 120 record bytes and a 2-byte profile give 122 bytes.
            emvTerminal.staticData = emvBuild.billingData + (emvBuild.lazyProfile ?: ByteArray(0))
            val profile = emvBuild.lazyProfile
            val records = emvBuild.billingData
            val combined = emvTerminal.staticData
            build.next(input)
          }
        })
        .then(object : Handler2<OdaContext> {
          override fun handle(build: HandlerChain<OdaContext>, input: OdaContext) {
            val issuerKey = input.results().issuerPublicKey
            input.recoverIssuerPublicKey()
            build.next(input)
          }
        })
        .then(ConditionalStep({
          // Checks the signature over the combined bytes stored by the earlier handler, and
          // returns the result only after the header copy.
          val verified = it.verifySignedStaticData(emvTerminal.staticData)
          it.recoveredHeader().copyOf(9)
          val staticData = emvTerminal.staticData
          verified
        }, {
          it.recoverIccPublicKey()
          val iccKey = it.results().iccPublicKey
        }, {
          // Both branches recover the ICC key, and only this one then aborts.
          it.recoverIccPublicKey()
          val iccKey = it.results().iccPublicKey
          terminalAction(it)
        }))
        .then(ConditionalStep({
          val args = arrayOf<Any?>(it)
          val first = SampleCounter.sample()
          val second = SampleCounter.sample()
          val third = SampleCounter.sample()
          OdaContext.dispatch(-909245392, SampleCounter.sample(), second, args, third, 909245392, first) as Boolean
        }, {
          val code = it.results().dataAuthenticationCode
        }, {
          val code = it.results().dataAuthenticationCode
          terminalAction(it)
        }))
        .then(ConditionalStep({ it.hasIccDynamicNumber() }, {
          val number = it.results().iccDynamicNumber
        }, {
          val number = it.results().iccDynamicNumber
          terminalAction(it)
        }))
        .then(ConditionalStep({ it.hasSignedDynamicData() }, {
          val signature = it.results().signedDynamicData
        }, {
          val signature = it.results().signedDynamicData
          terminalAction(it)
        }))
        .onComplete {
          // The result is saved to the session before proceed, so later steps can read it.
          terminal.session().odaResult = it.authenticationResult()
          val issuerKey = it.results().issuerPublicKey
          val result = terminal.session().odaResult
          terminal.proceed()
        }
        .build()
        .run(value)
  }
}
