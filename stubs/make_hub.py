# Writes stubs/hub/, the data that the stand-in hub (stubs/ModelServer.java) serves: a small
# byte-level BPE tokenizer.json, one bigram ONNX model a profile, and manifest.json with the files'
# true sizes and SHA-256. Run once with Debian's python3-onnx and python3-numpy:
#     /usr/bin/python3 stubs/make_hub.py
import hashlib, json, os
import numpy as np
from onnx import TensorProto, helper, save

HUB = os.path.join(os.path.dirname(os.path.abspath(__file__)), "hub")
BOS, EOS = "<｜begin▁of▁sentence｜>", "<｜end▁of▁sentence｜>"

# The byte map of BpeTokenizer: printable bytes keep their code point, the rest move to 256 and up.
printable = list(range(33, 127)) + list(range(161, 173)) + list(range(174, 256))
others = [b for b in range(256) if b not in printable]
byte_char = {b: chr(b) for b in printable}
byte_char.update({b: chr(256 + i) for i, b in enumerate(others)})

merges = ["Ġ i", "Ġi s", "T h", "Th e", "Ġ o", "Ġo f", "a r", "i s", "Ġ P", "ĠP ar", "ĠPar is"]
vocab = {BOS: 0, EOS: 1}
for b in range(256):
    vocab[byte_char[b]] = len(vocab)
for m in merges:
    vocab[m.replace(" ", "")] = len(vocab)


def write(name, data):
    with open(os.path.join(HUB, name), "wb") as f:
        f.write(data)
    return {"url": "{{ORIGIN}}/files/" + name, "sha256": hashlib.sha256(data).hexdigest(),
            "size_bytes": len(data), "file_name": name}


def bigram_model(chain):
    """Each token's row favours the next token of the chain, else the end of the sequence."""
    table = np.zeros((len(vocab), len(vocab)), dtype=np.float32)
    table[:, vocab[EOS]] = 1.0
    for token, following in chain.items():
        table[vocab[token]] = 0.0
        table[vocab[token], vocab[following]] = 2.0
    graph = helper.make_graph(
        [helper.make_node("Gather", ["table", "input_ids"], ["logits"], axis=0)], "bigram",
        [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "seq"])],
        [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "seq", len(vocab)])],
        [helper.make_tensor("table", TensorProto.FLOAT, table.shape, table.tobytes(), raw=True)])
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    return model.SerializeToString()


os.makedirs(HUB, exist_ok=True)
tokenizer = {"version": "1.0",
             "added_tokens": [{"id": 0, "content": BOS, "special": True},
                              {"id": 1, "content": EOS, "special": True}],
             "model": {"type": "BPE", "vocab": vocab, "merges": merges}}
step = 120000
profiles = []
for pid, label, percent, pair, nnapi, chain in [
        ("exact", "Exact DBlock pair", 0, 1, True, {"Ġis": "ĠParis", "ĠParis": ".", ".": EOS}),
        ("pruned-40", "Pruned 40%", 40, 2, False, {"Ġis": "ĠParis", "ĠParis": EOS})]:
    profiles.append({"id": pid, "label": label, "format": "onnx", "prune_percent": percent,
                     "dblock_pair": pair, "checkpoint_step": step, "nnapi_preferred": nnapi,
                     "model": write("agillm43-" + pid + ".onnx", bigram_model(chain))})
manifest = {"schema": "agillm43-mobile/1", "generated_unix": 1785542400,
            "checkpoint": {"step": step, "name": "agillm43-step120000", "seen_tokens": 491520000000},
            "network": {"base_url": "{{ORIGIN}}/api"},
            "tokenizer": write("tokenizer.json",
                               json.dumps(tokenizer, ensure_ascii=False, indent=1).encode("utf-8")),
            "profiles": profiles}
with open(os.path.join(HUB, "manifest.json"), "w", encoding="utf-8") as f:
    json.dump(manifest, f, indent=2)
    f.write("\n")
