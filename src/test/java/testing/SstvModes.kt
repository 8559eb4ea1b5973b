package testing

/** A mode table in its JSON form with one small fast RGB mode, "Fast": 32 x 16, 98 ms a line. */
const val FAST_RGB_MODES = """[{"name":"Fast","vis":44,"width":32,"height":16,"linesPerScan":1,"colour":"rgb",
    "layouts":[[["sync",5],["tone",1,1500],["pixels",30,"G"],["tone",1,1500],["pixels",30,"B"],["tone",1,1500],["pixels",30,"R"]]]}]"""
