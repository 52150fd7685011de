{"NAME": "Quotes"}
