package testing

import sstv.Segment
import sstv.SegmentSequence

/** A mode table in its JSON form with one small fast RGB mode, "Fast": 32 x 16, 98 ms a line. */
const val FAST_RGB_MODES = """[{"name":"Fast","vis":44,"width":32,"height":16,"linesPerScan":1,"colour":"rgb",
    "layouts":[[["sync",5],["tone",1,1500],["pixels",30,"G"],["tone",1,1500],["pixels",30,"B"],["tone",1,1500],["pixels",30,"R"]]]}]"""

/** The samples [sound] plays, one segment after another. */
fun pcm(vararg sound: Segment): FloatArray {
    val sequence = SegmentSequence(sound.toList())
    val samples = ArrayList<Float>()
    val buffer = FloatArray(4096)
    while (true) {
        val n = sequence.read(buffer, 0, buffer.size)
        if (n < 0) return samples.toFloatArray()
        for (i in 0 until n) samples.add(buffer[i])
    }
}
