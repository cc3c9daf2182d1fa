# Stand-in for prediction_lime.py, the trained predictor, which cannot be had here.
# It predicts nothing: it reads programFeatures from its own folder (.eclipse/gppt/, where the
# run writes it) and prints the features it read. Standard library only.
import os

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "programFeatures")
with open(path) as features:
    pairs = [line.strip().split(":", 1) for line in features if ":" in line]
print("prediction_lime stand-in, no trained model; features read: "
      + ", ".join(name.strip() + "=" + value.strip() for name, value in pairs))
