/*
 * Example caller of the SDK: plugs a stand-in receiver into a stand-in USB engine, finds it
 * through the registry and prints its general status; given an image path and a target label
 * (stm, nrf, remote-a, remote-b, remotes), it flashes that target and prints the result and the
 * status after.
 */
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.EssentialReceiverRegistry
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateHelper
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import com.veltanix.sdk.product.operations.OperationsContext
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.SimulatedReceiver
import stubs.SimulatedUsbEngine

private suspend fun EssentialReceiver.printStatus(destination: Int) =
    println("dest $destination: ${fetchGeneralStatusOperation(destination).execute(this, OperationsContext())}")

fun main(args: Array<String>) = runBlocking {
    val engine = SimulatedUsbEngine()
    SimulatedReceiver().plugInto(engine)
    val registry = EssentialReceiverRegistry(engine)
    val receiver = registry.products.first { it.isNotEmpty() }.single()
    receiver.mountedDevice().first { it != null }
    receiver.printStatus(2)

    if (args.size >= 2) {
        val target = EssentialUpdateTarget.entries.single { it.label == args[1] }
        val story = EssentialUpdateHelper(receiver).updateTargetStory(target, File(args[0]).readBytes())
        println("update ${target.label}: ${story.execute(receiver, OperationsContext())}")
        when (target) {
            EssentialUpdateTarget.RECEIVER_STM -> listOf(2)
            EssentialUpdateTarget.RECEIVER_NRF -> listOf(3)
            EssentialUpdateTarget.REMOTE_A -> listOf(6)
            EssentialUpdateTarget.REMOTE_B -> listOf(10)
            EssentialUpdateTarget.REMOTES -> listOf(6, 10)
        }.forEach { receiver.printStatus(it) }
    }
}
